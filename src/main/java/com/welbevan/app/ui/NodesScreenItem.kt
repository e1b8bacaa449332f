/*
 * Draws one row of a node list from its parameters alone, holding no state of its own. A header
 * row shows the flag tile, the name with optional tags, a subtitle and an action button. A metrics
 * row shows latency, a load bar, the load percentage and the online count. The button calls
 * onConnect with the node whatever its label says, so the caller decides whether that means
 * connect, disconnect or upgrade. While connecting is true, clicks are ignored.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbevan.app.core.VpnNode
import com.welbevan.app.ui.components.Tag
import com.welbevan.app.ui.theme.CvColors

/**
 * 节点列表的一行：国旗、名称、延迟、负载条、在线人数、连接按钮。
 */
@Composable
internal fun NodesScreenItem(
    node: VpnNode,
    isSelected: Boolean,
    connecting: Boolean,
    onConnect: (VpnNode) -> Unit,
    isConnected: Boolean,
) {
    // The outer column stacks the header row above the metrics row, with a 12dp gap between them.
    Column(
        modifier = Modifier.padding(15.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // A fixed 40dp rounded tile keeps the flag text centred and all rows aligned, however
            // wide the flag glyph is.
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(CvColors.bg.copy(alpha = 0.6f)),
                contentAlignment = Alignment.Center,
            ) {
                Text(text = node.flag, fontSize = 20.sp)
            }
            Spacer(Modifier.size(12.dp))
            // weight(1f) gives this column all the width left over, which pushes the lock icon and
            // the button to the row's right edge. A long name then squeezes this column rather
            // than the button.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text = node.name,
                        color = CvColors.text,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The VIP and connected tags are independent checks, so a row can show both,
                    // each after its own 6dp spacer.
                    if (node.isVip) {
                        Spacer(Modifier.size(6.dp))
                        Tag("专线", CvColors.purple)
                    }
                    if (isConnected) {
                        Spacer(Modifier.size(6.dp))
                        Tag("已连接", CvColors.cyan)
                    }
                }
                Spacer(Modifier.height(3.dp))
                // The subtitle joins three node fields with middle dots and adds a Mbps suffix to
                // the bandwidth value.
                Text(
                    text = "${node.city} · ${node.protocol} · ${node.bandwidth} Mbps",
                    color = CvColors.muted,
                    fontSize = 10.5.sp,
                )
            }
            // The lock icon and its trailing spacer appear only for nodes that are not accessible,
            // just before the button.
            if (node.accessible.not()) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = "需升级",
                    modifier = Modifier.size(16.dp),
                    tint = CvColors.amber,
                )
                Spacer(Modifier.size(6.dp))
            }
            // When the row is selected, the button background is a blue-to-purple gradient.
            // Otherwise it is a two-stop gradient of one colour, so both branches yield a Brush.
            // clickable(enabled = !connecting) disables every row's button during a connection
            // attempt, not only the selected one.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (isSelected) {
                            Brush.linearGradient(listOf(CvColors.blue, CvColors.purple))
                        } else {
                            Brush.linearGradient(listOf(CvColors.panel2, CvColors.panel2))
                        },
                    )
                    .clickable(enabled = !connecting) { onConnect(node) }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    text = when {
                        // The order of checks sets the label. Inaccessibility wins over
                        // connection, so a node that is connected but not accessible still shows
                        // the upgrade label.
                        node.accessible.not() -> "升级"
                        isConnected -> "断开"
                        else -> "连接"
                    },
                    color = if (isSelected) Color.White else CvColors.text,
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        // 延迟 + 负载条
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(text = "延迟", color = CvColors.muted, fontSize = 10.sp)
            Spacer(Modifier.size(6.dp))
            Text(
                text = node.latencyText,
                color = when {
                    // Both bounds are inclusive. A latency of 60 is green, 95 is amber, 120 is
                    // still amber and 121 turns red.
                    node.latency <= 60 -> CvColors.green
                    node.latency <= 120 -> CvColors.amber
                    else -> CvColors.red
                },
                fontSize = 11.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.size(14.dp))
            Text(text = "负载", color = CvColors.muted, fontSize = 10.sp)
            Spacer(Modifier.size(6.dp))
            // The track takes the remaining width between the load label and the percentage text,
            // and the fill is sized as a fraction of it.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(5.dp)
                    .clip(RoundedCornerShape(50))
                    .background(CvColors.line),
                contentAlignment = Alignment.TopStart,
            ) {
                // The fill fraction is load/100 clamped to 0.02..1. A load of 45 fills 45%, a load
                // of 0 still shows a 2% sliver, and 130 fills the whole track.
                Box(
                    modifier = Modifier
                        .fillMaxWidth(
                            (node.load / 100f).coerceIn(0.02f, 1f),
                        )
                        .height(5.dp)
                        .clip(RoundedCornerShape(50))
                        .background(
                            if (node.load > 75) {
                                // The warm gradient applies only when load is strictly above 75. A
                                // load of exactly 75 keeps the blue-to-cyan fill.
                                Brush.horizontalGradient(listOf(CvColors.amber, CvColors.red))
                            } else {
                                Brush.horizontalGradient(listOf(CvColors.blue, CvColors.cyan))
                            },
                        ),
                )
            }
            Spacer(Modifier.size(8.dp))
            // This prints the raw load, not the clamped fraction, so the text can read above 100%
            // while the bar is simply full.
            Text(text = "${node.load}%", color = CvColors.muted, fontSize = 10.sp)
            Spacer(Modifier.size(12.dp))
            // The online count is shown as given, after a fixed 12dp gap from the percentage.
            Text(text = "在线 ${node.online}", color = CvColors.muted, fontSize = 10.sp)
        }
    }
}
