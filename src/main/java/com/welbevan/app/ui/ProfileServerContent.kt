/*
 * Renders a server-address editor inside a column: a title, a text field bound to inputState, and
 * a row of two equal-width buttons. Both buttons close the editor by writing false to
 * showServerState. Only save stores the trimmed input through SessionStore, and only when it is
 * not blank, then reports through onNotify. The caller owns all three states, so edits survive
 * recomposition and closing is driven from outside.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbevan.app.core.SessionStore
import com.welbevan.app.ui.components.CvTextField
import com.welbevan.app.ui.theme.CvColors

@Composable
internal fun ColumnScope.ProfileServerContent(
    inputState: MutableState<String>,
    onNotify: (String) -> Unit,
    showServerState: MutableState<Boolean>,
) {
    Text("服务器地址", color = CvColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(12.dp))
    CvTextField(
        value = inputState.value,
        onValueChange = { v -> inputState.value = v },
        label = "API 地址",
        placeholder = "http://10.0.2.2:8010",
    )
    Spacer(Modifier.height(16.dp))

    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(CvColors.panel2)
                .clickable {
                    // Cancel only hides the editor; the typed text stays in inputState and nothing
                    // is stored.
                    showServerState.value = false
                },
            contentAlignment = Alignment.Center,
        ) {
            Text("取消", color = CvColors.muted, fontSize = 12.5.sp)
        }
        Box(
            modifier = Modifier
                .weight(1f)
                .height(42.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.linearGradient(listOf(CvColors.blue, CvColors.purple)))
                .clickable {
                    // 保存服务器地址到 SessionStore
                    if (!inputState.value.isBlank()) {
                        // Trimming means "  host " is stored as "host"; blank or whitespace-only
                        // input skips storage entirely.
                        SessionStore.serverUrl = inputState.value.trim()
                        onNotify("服务器地址已更新")
                    }
                    // This runs even when nothing was saved, so blank input still closes the
                    // editor.
                    showServerState.value = false
                },
            contentAlignment = Alignment.Center,
        ) {
            Text("保存", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
        }
    }
}
