/*
 * Renders an editor for the server address inside a caller's column: a labelled single-line field,
 * then cancel and save buttons side by side. The caller owns both MutableStates. The field writes
 * each keystroke straight into input, and either button closes the editor by setting showServer to
 * false. Only save persists anything, by handing the trimmed text to SessionStore.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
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

internal class AuthServerContent(
    private val input: MutableState<String>,
    private val showServer: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text("服务器地址", color = CvColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(12.dp))
        CvTextField(input.value, { input.value = it }, "API 地址", placeholder = "http://10.0.2.2:8010", singleLine = true)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Cancel only hides the editor and does not clear input, so the typed text stays in
            // the caller's state.
            Box(
                Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp)).background(CvColors.panel2).clickable { showServer.value = false },
                contentAlignment = Alignment.Center,
            ) { Text("取消", color = CvColors.muted, fontSize = 13.sp) }
            Box(
                Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp))
                    .background(Brush.linearGradient(listOf(CvColors.blue, CvColors.purple))).clickable {
                        // Blank or whitespace-only text is skipped and the stored URL is left
                        // unchanged; for example, "  " is dropped, while " x " is stored as "x".
                        if (input.value.isNotBlank()) SessionStore.serverUrl = input.value.trim()
                        // Runs whether or not anything was saved, so save always closes the
                        // editor.
                        showServer.value = false
                    },
                contentAlignment = Alignment.Center,
            ) { Text("保存", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Medium) }
        }
    }
}
