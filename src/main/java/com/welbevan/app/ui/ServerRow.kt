/*
 * Draws a full-width tappable row that shows a label and the current server URL from SessionStore
 * on the left and an edit label on the right. Tapping anywhere in the row sets the caller's
 * showServer flag to true; this row never sets it back to false.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbevan.app.core.SessionStore
import com.welbevan.app.ui.theme.CvColors

/**
 * The ColumnScope receiver means this can only be called inside a Column.
 */
@Composable
fun ColumnScope.ServerRow(showServer: MutableState<Boolean>) {
    // Full width with SpaceBetween pushes the text column to the left edge and the edit label to
    // the right edge.
    Row(
        Modifier.fillMaxWidth().clickable { showServer.value = true },
        horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("服务器地址", color = CvColors.muted, fontSize = 11.sp)
            Spacer(Modifier.height(3.dp))
            // Reads serverUrl as the row composes, so a changed URL appears only when this row
            // recomposes.
            Text(SessionStore.serverUrl, color = CvColors.text, fontSize = 12.5.sp)
        }
        // This label has no click handler of its own, so a tap on it is handled by the row's
        // clickable.
        Text("修改", color = CvColors.blue, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
