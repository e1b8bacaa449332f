/*
 * Renders the body of a notice card inside a caller's column: a heading, then one of three states
 * chosen from caller-owned state (a spinner while loading, a muted empty message, or a scrollable
 * list of notices), and finally a full-width close bar. The function reads loading and notices and
 * writes only showNotices, so the caller owns fetching and showing the card.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbevan.app.core.Fmt
import com.welbevan.app.core.Notice
import com.welbevan.app.ui.components.Tag
import com.welbevan.app.ui.theme.CvColors

@Composable
internal fun ColumnScope.ProfileNoticesContent(
    loading: MutableState<Boolean>,
    notices: MutableState<List<Notice>>,
    showNotices: MutableState<Boolean>
) {
    Text("消息公告", color = CvColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(12.dp))
    // Loading wins over content: while it is true the spinner shows even if notices already holds
    // items, and the fixed 120 dp box keeps the card from collapsing during the wait.
    if (loading.value) {
        Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(20.dp), color = CvColors.blue, strokeWidth = 2.dp)
        }
    } else if (notices.value.isEmpty()) {
        Text("暂无公告", color = CvColors.muted, fontSize = 12.sp)
    } else {
        // The 420 dp height cap makes long lists scroll inside the card instead of stretching it,
        // and the remembered scroll state keeps the position across recompositions.
        Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
            // Every notice is composed at once, in list order, because a plain scrolling column is
            // not lazy.
            notices.value.forEach { notice ->
                Column(Modifier.padding(bottom = 14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Tag(notice.typeText, CvColors.amber)
                        Spacer(Modifier.size(8.dp))
                        Text(notice.title, color = CvColors.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                    }
                    Spacer(Modifier.height(5.dp))
                    Text(notice.content, color = CvColors.muted, fontSize = 11.sp, lineHeight = 17.sp)
                    Spacer(Modifier.height(4.dp))
                    // Fmt.dateTime formats the publish time, which is drawn at 60% of the muted
                    // colour's alpha so it reads as secondary.
                    Text(Fmt.dateTime(notice.publishTime), color = CvColors.muted.copy(alpha = 0.6f), fontSize = 9.5.sp)
                }
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    // Tapping only sets showNotices to false, leaving loading and notices as they are.
    Box(Modifier.fillMaxWidth().height(42.dp).clip(RoundedCornerShape(12.dp)).background(CvColors.panel2).clickable {
        showNotices.value = false
    }, contentAlignment = Alignment.Center) { Text("关闭", color = CvColors.text, fontSize = 12.5.sp) }
}
