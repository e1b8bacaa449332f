/*
 * Renders a VPN client's main dashboard as one vertically scrolling column: a greeting header with
 * a refresh button, the power toggle and status line, a node picker, live session statistics, a
 * membership and traffic card, an optional announcement, and a footer with tunnel details.
 * Connection state is read straight from VpnManager during composition, while user, membership,
 * node and announcement come from the caller. Every action goes back out through the callback
 * parameters. The screen's only state of its own is a counter of session seconds.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbevan.app.core.Fmt
import com.welbevan.app.core.Membership
import com.welbevan.app.core.User
import com.welbevan.app.core.VpnNode
import com.welbevan.app.ui.components.GlassCard
import com.welbevan.app.ui.components.PowerButton
import com.welbevan.app.ui.components.Tag
import com.welbevan.app.ui.components.TrafficProgress
import com.welbevan.app.ui.theme.CvColors
import com.welbevan.app.vpn.VpnManager
import java.util.Calendar
import kotlinx.coroutines.delay

@Composable
fun HomeScreen(
    user: User,
    membership: Membership,
    node: VpnNode?,
    connecting: Boolean,
    announcement: String?,
    onPower: () -> Unit,
    onPickNode: () -> Unit,
    onBuy: () -> Unit,
    onRefresh: () -> Unit,
    onNotice: () -> Unit,
) {
    val connected = VpnManager.isConnected
    // Busy is true if either the caller reports a pending connect or VpnManager reports work in
    // progress. It is checked before connected in the status text and colour below, so it wins
    // when both are true.
    val busy = connecting || VpnManager.isBusy
    // Kept across recompositions and overwritten by the effect below whenever its keys change.
    var seconds by remember { mutableStateOf(0L) }
    // Session timer: seeded from the connect timestamp, then ticks once per second while connected
    LaunchedEffect(connected, VpnManager.connectedAt) {
        // The code compares connectedAt with epoch seconds, so it treats connectedAt as seconds.
        // For example, connectedAt 1000 at a current time of 1065 s gives 65. coerceAtLeast(0)
        // keeps a timestamp later than the clock from showing a negative time, and the value is 0
        // when disconnected or when connectedAt is unset.
        seconds = if (connected && VpnManager.connectedAt > 0)
            (System.currentTimeMillis() / 1000 - VpnManager.connectedAt).coerceAtLeast(0) else 0
        // The loop checks VpnManager.isConnected live rather than the captured value, so it stops
        // on disconnect. It adds one per tick instead of recomputing from the timestamp. A change
        // to either key cancels the loop and reseeds the counter.
        while (VpnManager.isConnected) { delay(1000); seconds += 1 }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(Modifier.height(14.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // The greeting is recomputed on each composition of this line, so it follows the
                // device clock only when the screen recomposes.
                Text("${greeting()}，${user.nickname}", color = CvColors.muted, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text("酷云VPN", color = CvColors.text, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.5.sp)
            }
            // The avatar shows the first character of the nickname, and an empty nickname leaves
            // the circle blank.
            Box(
                Modifier.size(38.dp).clip(CircleShape).background(Brush.linearGradient(listOf(CvColors.blue, CvColors.purple))),
                contentAlignment = Alignment.Center
            ) { Text(user.nickname.take(1), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold) }
            IconButton(onClick = onRefresh) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = CvColors.muted, modifier = Modifier.size(20.dp))
            }
        }

        Spacer(Modifier.height(6.dp))
        Column(Modifier.fillMaxWidth().padding(top = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                PowerButton(connected = connected, busy = busy, onClick = onPower)
            }
            Spacer(Modifier.height(2.dp))
            // The branch order matters. Busy comes first, then connected, then ERROR. An error is
            // shown only when no connection attempt is running and none is up. The colour branches
            // below repeat the same order so text and colour always agree.
            Text(
                text = when {
                    busy -> "正在建立加密隧道…"
                    connected -> "已连接 · ${VpnManager.nodeName}"
                    VpnManager.status == VpnManager.Status.ERROR -> "连接失败"
                    else -> "点击开启安全加速"
                },
                color = when {
                    busy -> CvColors.amber
                    connected -> CvColors.cyan
                    VpnManager.status == VpnManager.Status.ERROR -> CvColors.red
                    else -> CvColors.muted
                },
                fontSize = 13.sp, fontWeight = FontWeight.Medium
            )
            // The detail line appears only for the ERROR status with a non-blank message, so other
            // statuses never show stale error text.
            if (VpnManager.status == VpnManager.Status.ERROR && VpnManager.errorMessage.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(VpnManager.errorMessage, color = CvColors.red.copy(alpha = 0.85f), fontSize = 11.sp,
                    textAlign = TextAlign.Center, modifier = Modifier.padding(horizontal = 20.dp))
            }

            Spacer(Modifier.height(10.dp))
            // The pill stays visible while connected, but its click is disabled then, so the node
            // cannot be changed during a session.
            Row(
                Modifier.clip(RoundedCornerShape(50)).background(CvColors.panel.copy(alpha = 0.85f))
                    .clickable(enabled = !connected) { onPickNode() }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // With no node, it falls back to a globe and a prompt to choose a node. Latency
                // and protocol appear only when a node exists.
                Text(node?.flag ?: "🌐", fontSize = 15.sp)
                Spacer(Modifier.height(0.dp))
                Text(node?.name ?: "选择节点", color = CvColors.text, fontSize = 12.5.sp,
                    modifier = Modifier.padding(horizontal = 7.dp))
                if (node != null) {
                    Text("${node.latencyText} · ${node.protocol}", color = CvColors.muted, fontSize = 10.5.sp)
                }
                Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = CvColors.muted,
                    modifier = Modifier.size(16.dp))
            }
        }

        Spacer(Modifier.height(16.dp))

        GlassCard {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // Duration and speeds fall back to placeholders when disconnected. The byte totals
                // on the row below are always shown, whatever the connection state.
                StatCell("连接时长", if (connected) Fmt.duration(seconds) else "--:--", CvColors.text)
                StatCell("下行 speed", if (connected) Fmt.speed(VpnManager.downSpeed) else "--", CvColors.cyan)
                StatCell("上行 speed", if (connected) Fmt.speed(VpnManager.upSpeed) else "--", CvColors.purple)
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("本次会话流量", color = CvColors.muted, fontSize = 11.sp)
                Text("↓ ${Fmt.bytes(VpnManager.downBytes)}   ↑ ${Fmt.bytes(VpnManager.upBytes)}", color = CvColors.text, fontSize = 11.5.sp)
            }
        }

        Spacer(Modifier.height(14.dp))

        GlassCard {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // membership.active drives the tag, the remaining-days hint and the action
                    // label together. The action calls onBuy in both states.
                    Tag(if (membership.active) membership.level else "未开通",
                        if (membership.active) CvColors.cyan else CvColors.amber)
                    Spacer(Modifier.height(0.dp))
                    Text(
                        if (membership.active) "剩余 ${membership.remainDays} 天" else "开通套餐解锁全部节点",
                        color = CvColors.muted, fontSize = 11.5.sp, modifier = Modifier.padding(start = 10.dp)
                    )
                }
                Text(if (membership.active) "续费" else "去开通",
                    color = CvColors.blue, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                    modifier = Modifier.clickable { onBuy() })
            }
            Spacer(Modifier.height(12.dp))
            // Used and total go to the progress bar unchanged. The remaining figure below is read
            // from membership rather than computed here.
            TrafficProgress(used = membership.trafficUsed, total = membership.trafficTotal)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text("已用 ${Fmt.bytes(membership.trafficUsed)}", color = CvColors.muted, fontSize = 10.5.sp)
                Text("剩余 ${Fmt.bytes(membership.trafficLeft)}", color = CvColors.text, fontSize = 10.5.sp)
            }
        }

        // The card appears only for a non-null, non-blank announcement. The null check lets Kotlin
        // treat announcement as a non-null String inside. Only the text responds to taps, not the
        // tag.
        if (!announcement.isNullOrBlank()) {
            Spacer(Modifier.height(14.dp))
            GlassCard(padding = 14) {
                Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    Tag("公告", CvColors.amber)
                    Spacer(Modifier.height(0.dp))
                    Text(announcement, color = CvColors.text.copy(alpha = 0.9f), fontSize = 11.5.sp,
                        lineHeight = 18.sp, modifier = Modifier.padding(start = 10.dp).clickable { onNotice() })
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // The footer falls back to a dash for the protocol when no node is set, and for the local
        // IP unless connected.
        Text(
            "智能分流：DNS 查询经节点远程解析，规避污染与劫持\n" +
            "隧道协议 SOCKS5/UDP · 节点 ${node?.protocol ?: "-"} · 本地 IP ${if (connected) VpnManager.assignedIp else "-"}",
            color = CvColors.muted.copy(alpha = 0.6f), fontSize = 10.5.sp, lineHeight = 16.sp
        )
        Spacer(Modifier.height(24.dp))
    }
}

@Composable
private fun StatCell(label: String, value: String, color: Color) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text(label, color = CvColors.muted, fontSize = 10.sp)
    }
}

private fun greeting(): String {
    // Reads the hour (0 to 23) from a Calendar in the device's default time zone and locale.
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // The thresholds are checked in ascending order, so each branch covers the hours from the
    // previous bound. For example, hour 5 gives the late-night greeting, 13 gives the noon one,
    // and 19 through 23 fall through to the evening one.
    return when {
        h < 6  -> "夜深了"
        h < 12 -> "早上好"
        h < 14 -> "中午好"
        h < 19 -> "下午好"
        else   -> "晚上好"
    }
}
