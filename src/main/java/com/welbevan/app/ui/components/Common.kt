/*
 * Shared Compose pieces for the app's screens: a gradient backdrop, a translucent card, a section
 * header, a pill tag and a themed text field wrap Material components in fixed CvColors styling.
 * TrafficBars, TrafficProgress and PowerButton turn byte counts and connection flags into drawn
 * visuals. Apart from PowerButton's endless pulse animation, none of these composables keeps
 * state: callers pass in values and callbacks, and the views redraw when those change. percentText
 * and trafficSummary are plain string helpers for a used/total byte pair, and the second one hands
 * byte formatting to Fmt.bytes.
 */
package com.welbevan.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbevan.app.core.Fmt
import com.welbevan.app.core.TrafficDay
import com.welbevan.app.ui.theme.CvColors
import kotlin.math.max
import kotlin.math.min

@Composable
fun AppBackground(content: @Composable BoxScope.() -> Unit) {
    // The gradient stops sit at the top, at 45% of the height and at the bottom. The content
    // lambda runs in BoxScope, so children can use Box alignment modifiers.
    Box(
        Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    0f to CvColors.bg,
                    0.45f to CvColors.bg2,
                    1f to Color(0xFF091120),
                ),
            ),
        content = content,
    )
}

@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: Int = 16,
    cornerRadius: Int = 20,
    content: @Composable ColumnScope.() -> Unit,
) {
    // fillMaxWidth is chained after the caller's modifier, so the card stretches across unless an
    // earlier modifier limits its width. The padding Int is read as dp and applied inside the 1dp
    // border.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(cornerRadius.dp),
        color = CvColors.panel.copy(alpha = 0.82f),
        border = BorderStroke(1.dp, CvColors.line),
    ) {
        Column(Modifier.padding(padding.dp), content = content)
    }
}

@Composable
fun SectionTitle(title: String, hint: String? = null) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = CvColors.text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        // A null hint shows nothing, so the title stands alone. Otherwise SpaceBetween pushes the
        // hint to the far right.
        if (hint != null) Text(hint, color = CvColors.muted, fontSize = 11.sp)
    }
}

@Composable
fun Tag(text: String, color: Color = CvColors.blue) {
    // RoundedCornerShape(50) means 50 percent corners, which gives pill ends at any height. The
    // fill uses the text color at 16% alpha, so the tint always matches the label.
    Box(
        Modifier
            .clip(RoundedCornerShape(50))
            .background(color.copy(alpha = 0.16f))
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        Text(text, color = color, fontSize = 10.5.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun CvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    isPassword: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    singleLine: Boolean = true,
    icon: ImageVector? = null,
    keyboard: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Default,
    onImeAction: () -> Unit = {},
) {
    // Label, border and cursor colors switch between blue when focused and line/muted when not.
    // The container uses bg at a higher alpha when focused.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label, fontSize = 12.sp) },
        placeholder = {
            if (placeholder.isNotEmpty()) {
                // For an empty placeholder the slot emits nothing, so no blank Text is laid out.
                Text(placeholder, color = CvColors.muted.copy(alpha = 0.6f), fontSize = 13.sp)
            }
        },
        leadingIcon = icon?.let { { Icon(it, null, tint = CvColors.muted, modifier = Modifier.size(18.dp)) } },
        visualTransformation = if (isPassword) PasswordVisualTransformation() else visualTransformation,
        keyboardOptions = KeyboardOptions(keyboardType = keyboard, imeAction = imeAction),
        keyboardActions = KeyboardActions(onAny = { onImeAction(); defaultKeyboardAction(imeAction) }),
        singleLine = singleLine,
        shape = RoundedCornerShape(12.dp),
        textStyle = TextStyle(
            color = CvColors.text,
            fontSize = 14.sp,
        ),
        colors = OutlinedTextFieldDefaults.colors(
            cursorColor = CvColors.blue,
            focusedBorderColor = CvColors.blue,
            unfocusedBorderColor = CvColors.line,
            focusedLabelColor = CvColors.blue,
            unfocusedLabelColor = CvColors.muted,
            focusedContainerColor = CvColors.bg.copy(alpha = 0.45f),
            unfocusedContainerColor = CvColors.bg.copy(alpha = 0.3f),
        ),
        modifier = modifier.fillMaxWidth(),
    )
}

/** 按日流量柱状图。 */
@Composable
fun TrafficBars(days: List<TrafficDay>) {
    // An empty list shows the message and returns early, so the scale and the Row are never built.
    if (days.isEmpty()) {
        Text("暂无流量记录", color = CvColors.muted, fontSize = 12.sp)
        return
    }
    // The scale never drops below 1, so the division below can't divide by zero when every total
    // is 0. The elvis fallback only matters when maxOfOrNull finds nothing, which the empty check
    // already rules out. Example: totals 200, 50 and 0 give a max of 200.
    val max = max(1L, days.maxOfOrNull { it.total } ?: 1L)
    Row(
        Modifier.fillMaxWidth().height(120.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Every day gets the same width through weight(1f). Its bar height is total/max, clamped
        // to 0.05..1. With max 200, a total of 50 gives 0.25, and 0 is raised to 0.05 so a small
        // stub still shows.
        days.forEach { d ->
            val frac = (d.total.toFloat() / max).coerceIn(0.05f, 1f)
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // This box takes the column height left after the spacer and label, then anchors
                // the bar at its bottom so bars grow upward from a shared baseline.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .padding(horizontal = 2.dp),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(frac)
                            .clip(RoundedCornerShape(6.dp))
                            .background(
                                Brush.verticalGradient(
                                    listOf(CvColors.cyan.copy(alpha = 0.9f), CvColors.blue.copy(alpha = 0.85f)),
                                ),
                            ),
                    )
                }
                Spacer(Modifier.height(6.dp))
                // Only the last five characters of the date string are shown; shorter strings
                // appear whole.
                Text(d.date.takeLast(5), color = CvColors.muted, fontSize = 9.sp, textAlign = TextAlign.Center)
            }
        }
    }
}

@Composable
fun TrafficProgress(used: Long, total: Long, modifier: Modifier = Modifier) {
    // A total of zero or less gives an empty bar. Otherwise the fraction is clamped, so over-use
    // fills to 1. Example: 900 of 1000 gives 0.9.
    val frac = if (total <= 0) 0f else (used.toFloat() / total).coerceIn(0f, 1f)
    Box(
        modifier
            .fillMaxWidth()
            .height(7.dp)
            .clip(RoundedCornerShape(50))
            .background(CvColors.line),
        contentAlignment = Alignment.TopStart,
    ) {
        // At a fraction of 0 only the track is drawn.
        if (frac > 0f) {
            // Above 0.85 the gradient changes from blue→cyan to amber→red, so the 0.9 example
            // above shows the warning colors.
            Box(
                Modifier
                    .fillMaxWidth(frac)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(50))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                if (frac > 0.85f) CvColors.amber else CvColors.blue,
                                if (frac > 0.85f) CvColors.red else CvColors.cyan,
                            ),
                        ),
                    ),
            )
        }
    }
}

/** 连接/断开按钮 + 外圈光环动画。 */
@Composable
fun PowerButton(connected: Boolean, busy: Boolean, onClick: () -> Unit) {
    // The transition runs for as long as the button is composed, whatever the connection state.
    val transition = rememberInfiniteTransition(label = "power")
    // pulse moves linearly from 0.35 to 0.9 and back, taking 1800 ms each way. It is read only
    // while disconnected, as the halo alpha pulse×0.12, which ranges from about 0.042 to 0.108.
    val pulse by transition.animateFloat(
        initialValue = 0.35f,
        targetValue = 0.9f,
        animationSpec = infiniteRepeatable(tween(1800, easing = LinearEasing), RepeatMode.Reverse),
        label = "pulse",
    )
    val ring = if (connected) CvColors.cyan else CvColors.blue

    // The 210dp halo canvas and the 158dp button are stacked and centred, with the halo behind.
    // The button's clickable is off while busy, so taps do nothing during that time.
    Box(contentAlignment = Alignment.Center) {
        // 外圈光环
        Canvas(Modifier.size(210.dp)) {
            // r is half the shorter side of the canvas, 105dp at this size. The other radii are
            // fractions of it.
            val r = size.minDimension / 2f
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(ring.copy(alpha = if (connected) 0.22f else pulse * 0.12f), Color.Transparent),
                    center = center,
                    radius = r,
                ),
                radius = r,
            )
            // This thin ring sits at 0.9r. The arc that follows starts at 0.12r and spans 1.76r,
            // so it shares the same centre with radius 0.88r, just inside the ring. It sweeps 300°
            // from the top, which leaves a 60° gap.
            drawCircle(
                color = ring.copy(alpha = 0.16f),
                radius = r * 0.9f,
                style = Stroke(width = 1.dp.toPx()),
            )
            // 渐变弧光
            drawArc(
                brush = Brush.sweepGradient(
                    listOf(
                        ring.copy(alpha = 0.05f),
                        ring,
                        CvColors.purple.copy(alpha = 0.85f),
                        ring.copy(alpha = 0.05f),
                    ),
                ),
                startAngle = -90f,
                sweepAngle = 300f,
                useCenter = false,
                topLeft = Offset(r * 0.12f, r * 0.12f),
                size = Size(r * 1.76f, r * 1.76f),
                style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round),
            )
        }
        // 主按钮
        Box(
            Modifier
                .size(158.dp)
                .clip(CircleShape)
                .background(
                    Brush.radialGradient(
                        listOf(
                            if (connected) Color(0xFF0E3A4A) else Color(0xFF14294A),
                            CvColors.bg,
                        ),
                    ),
                )
                .clickable(enabled = !busy, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // 电源图标（绘制一个弧线 + 竖线）
            Canvas(Modifier.size(58.dp)) {
                // pad equals the stroke width, which keeps the round caps inside the canvas.
                val stroke = 4.dp.toPx()
                val color = if (connected) CvColors.cyan else CvColors.text
                val pad = stroke
                // Starting at -48° and sweeping 276° leaves an 84° gap centred on -90°, the top.
                // The oval's top is moved down to 1.4×pad and its height is cut by 2.4×pad, so its
                // bottom still ends pad above the canvas edge.
                drawArc(
                    color = color,
                    startAngle = -48f,
                    sweepAngle = 276f,
                    useCenter = false,
                    topLeft = Offset(pad, pad * 1.4f),
                    size = Size(size.width - pad * 2, size.height - pad * 2.4f),
                    style = Stroke(width = stroke, cap = StrokeCap.Round),
                )
                // The vertical stroke runs down the centre through the arc's gap, from near the
                // top to 42% of the height.
                drawLine(
                    color = color,
                    start = Offset(size.width / 2f, pad * 0.2f),
                    end = Offset(size.width / 2f, size.height * 0.42f),
                    strokeWidth = stroke,
                    cap = StrokeCap.Round,
                )
            }
        }
    }
}

/** The gradient action button; muted, and not clickable, while disabled or loading. */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, loading: Boolean = false, onClick: () -> Unit) {
    val active = enabled && !loading
    Box(
        Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(Brush.linearGradient(if (active) listOf(CvColors.blue, CvColors.purple) else listOf(CvColors.muted, CvColors.muted)))
            .clickable(enabled = active, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
fun EmptyHint(text: String) {
    // The 36dp vertical padding gives the hint a fixed block of space.
    Box(Modifier.fillMaxWidth().padding(vertical = 36.dp), contentAlignment = Alignment.Center) {
        Text(text, color = CvColors.muted, fontSize = 12.5.sp)
    }
}

fun percentText(used: Long, total: Long): String {
    if (total <= 0) return "0%"
    // Integer division truncates: 3 of 8 gives 300/8 = 37, shown as "37%". min caps over-use at
    // "100%".
    val p = (100 * used / total).toInt()
    return "${min(100, p)}%"
}

/**
 * Both sides go through Fmt.bytes, so they share the same unit formatting.
 */
fun trafficSummary(used: Long, total: Long): String =
    "${Fmt.bytes(used)} / ${Fmt.bytes(total)}"
