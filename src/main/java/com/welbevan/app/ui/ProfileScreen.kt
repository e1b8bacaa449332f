/*
 * The profile tab. It shows the user, the membership with its traffic, the last days' traffic
 * from the server, the account's open devices with a kick control, and rows that open the given
 * pieces in dialogs: notices, change password, server address and logout. The dialogs' state
 * holders live here and are handed to those pieces.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welbevan.app.core.ActiveSession
import com.welbevan.app.core.AppConfig
import com.welbevan.app.core.Fmt
import com.welbevan.app.core.Membership
import com.welbevan.app.core.Notice
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import com.welbevan.app.core.TrafficStats
import com.welbevan.app.core.User
import com.welbevan.app.core.async
import com.welbevan.app.ui.components.EmptyHint
import com.welbevan.app.ui.components.GlassCard
import com.welbevan.app.ui.components.PrimaryButton
import com.welbevan.app.ui.components.SectionTitle
import com.welbevan.app.ui.components.Tag
import com.welbevan.app.ui.components.TrafficBars
import com.welbevan.app.ui.components.TrafficProgress
import com.welbevan.app.ui.components.percentText
import com.welbevan.app.ui.components.trafficSummary
import com.welbevan.app.ui.theme.CvColors

/** The screen's title: the capture-free body that ProfileScreenSingletons holds. */
internal val profileTitle: @Composable () -> Unit = {
    Text("我的", color = CvColors.text, fontSize = 20.sp, fontWeight = FontWeight.Bold)
}

/**
 * Account data arrives through user, membership and config, and changes go back out through the
 * callbacks. Only the traffic, the devices and the dialog states are held here, in remember. They
 * survive recomposition but start over when the screen leaves composition.
 */
@Composable
fun ProfileScreen(
    user: User,
    membership: Membership,
    config: AppConfig?,
    onUserChange: (User) -> Unit,
    onMembershipChange: (Membership) -> Unit,
    onLoggedOut: () -> Unit,
    onRecharge: () -> Unit,
    onToast: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // Null until the first Repo.traffic answer. Until then the traffic card shows no total and
    // empty bars.
    var traffic by remember { mutableStateOf<TrafficStats?>(null) }
    var devices by remember { mutableStateOf<List<ActiveSession>>(emptyList()) }
    // These are kept as MutableState holders rather than delegated vars because the dialog pieces
    // receive the holders and write to them, e.g. the notices close bar sets showNotices to false.
    val showNotices = remember { mutableStateOf(false) }
    val noticesLoading = remember { mutableStateOf(false) }
    val notices = remember { mutableStateOf<List<Notice>>(emptyList()) }
    val showPassword = remember { mutableStateOf(false) }
    // Held here, outside the dialog, so closing and reopening the password form shows the same
    // text and error.
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val confirmPwd = remember { mutableStateOf("") }
    val pwdError = remember { mutableStateOf("") }
    val pwdSubmitting = remember { mutableStateOf(false) }
    val showServer = remember { mutableStateOf(false) }
    // Read from SessionStore once, on first composition. Because remember has no key, it
    // afterwards keeps whatever was last typed, including a cancelled edit.
    val serverInput = remember { mutableStateOf(SessionStore.serverUrl) }
    val showLogout = remember { mutableStateOf(false) }

    // Repo.me's result is destructured into two parts, and both callbacks run only on success. On
    // failure the screen keeps the user and membership it has and only shows a toast.
    fun refresh() {
        async({ Repo.me() }, { (u, m) -> onUserChange(u); onMembershipChange(m) }, { onToast(it.message ?: "刷新失败") })
    }
    // A successful load also pushes it.membership up through onMembershipChange, so the membership
    // card refreshes on every traffic load as well.
    fun loadTraffic() {
        async({ Repo.traffic() }, { traffic = it; onMembershipChange(it.membership) }, { onToast(it.message ?: "流量加载失败") })
    }
    // Replaces the whole list on success. On failure the previous list stays on screen.
    fun loadDevices() {
        async({ Repo.activeSessions() }, { devices = it }, { onToast(it.message ?: "设备加载失败") })
    }
    // After a successful kick the list is fetched again rather than edited locally, so the device
    // rows and count come from the server.
    fun kick(d: ActiveSession) {
        async({ Repo.kickSession(d.sessionKey) }, { onToast("已将该设备下线"); loadDevices() }, { onToast(it.message ?: "操作失败") })
    }
    // The dialog opens before the request, so its spinner shows at once. Either outcome clears
    // noticesLoading. A failure keeps the previous notices list.
    fun openNotices() {
        showNotices.value = true
        noticesLoading.value = true
        async({ Repo.notices() }, { notices.value = it; noticesLoading.value = false },
            { noticesLoading.value = false; onToast(it.message ?: "公告加载失败") })
    }
    // Keyed on Unit, so traffic and devices load once when the screen enters composition, not on
    // each recomposition. User and membership are fetched only by the refresh button.
    LaunchedEffect(Unit) { loadTraffic(); loadDevices() }

    // The whole tab scrolls as one column, and the device rows below are drawn by a plain forEach,
    // so all of them are composed at once.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
        Spacer(Modifier.height(16.dp))
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The title comes from the cached ComposableLambda in ProfileScreenSingletons, called
            // with currentComposer and 0, the two arguments its invoke takes.
            Box(Modifier.weight(1f)) { ProfileScreenSingletons.title(currentComposer, 0) }
            // Starts all three requests together. Each reports its own failure toast, so one
            // failing does not stop the others.
            IconButton(onClick = { refresh(); loadTraffic(); loadDevices() }) {
                Icon(Icons.Filled.Refresh, contentDescription = "刷新", tint = CvColors.muted, modifier = Modifier.size(20.dp))
            }
        }
        Spacer(Modifier.height(12.dp))
        GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar shows the nickname's first character. take(1) returns an empty string
                // for an empty nickname instead of throwing, which leaves a plain gradient circle.
                Box(
                    Modifier.size(48.dp).clip(CircleShape).background(Brush.linearGradient(listOf(CvColors.blue, CvColors.purple))),
                    contentAlignment = Alignment.Center,
                ) { Text(user.nickname.take(1), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold) }
                Spacer(Modifier.width(12.dp))
                Column {
                    Text(user.nickname, color = CvColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(Modifier.height(3.dp))
                    Text(user.email, color = CvColors.muted, fontSize = 11.5.sp)
                    Text("邀请码 ${user.inviteCode}", color = CvColors.muted, fontSize = 11.sp)
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        GlassCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tag colour follows membership.active: cyan while active, amber otherwise.
                Tag(membership.level, if (membership.active) CvColors.cyan else CvColors.amber)
                Spacer(Modifier.weight(1f))
                Text("到期 ${Fmt.dateTime(membership.expireTime)} · 剩余 ${membership.remainDays} 天", color = CvColors.muted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(12.dp))
            TrafficProgress(used = membership.trafficUsed, total = membership.trafficTotal)
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text(trafficSummary(membership.trafficUsed, membership.trafficTotal), color = CvColors.text, fontSize = 11.sp)
                Text(percentText(membership.trafficUsed, membership.trafficTotal), color = CvColors.muted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(12.dp))
            // Only the label follows membership.active, renew or open; both labels call
            // onRecharge.
            PrimaryButton(if (membership.active) "续费套餐" else "开通套餐", onClick = onRecharge)
        }
        Spacer(Modifier.height(14.dp))
        GlassCard {
            // While traffic is null the subtitle is null and TrafficBars gets an empty list, so
            // the card draws before the first load.
            SectionTitle("近 7 天流量", traffic?.let { "共 ${Fmt.bytes(it.totalBytes)}" })
            TrafficBars(traffic?.days.orEmpty())
        }
        Spacer(Modifier.height(14.dp))
        GlassCard {
            // Pairs the live session count with membership.deviceLimit, e.g. two open sessions and
            // a limit of 3 read "2 / 3".
            SectionTitle("在线设备", "${devices.size} / ${membership.deviceLimit}")
            // With no devices the hint shows and the forEach below draws nothing.
            if (devices.isEmpty()) EmptyHint("暂无在线设备")
            devices.forEach { d ->
                Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(d.flag, fontSize = 18.sp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(d.nodeName, color = CvColors.text, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                        Text("${d.assignedIp} · ↓${Fmt.bytes(d.downBytes)} ↑${Fmt.bytes(d.upBytes)}", color = CvColors.muted, fontSize = 10.5.sp)
                    }
                    // Each row passes its own session, whose sessionKey is what Repo.kickSession
                    // receives, and there is no confirmation step. Because padding comes after
                    // clickable, the 8 dp around the text is part of the tap target.
                    Text("下线", color = CvColors.red, fontSize = 12.sp, fontWeight = FontWeight.Medium,
                        modifier = Modifier.clickable { kick(d) }.padding(8.dp))
                }
            }
        }
        Spacer(Modifier.height(14.dp))
        GlassCard {
            // Notices are fetched again on every open, while the other rows only set their dialog
            // flag.
            MenuRow("消息公告") { openNotices() }
            MenuRow("修改密码") { showPassword.value = true }
            // Keyed on the editor's flag: ServerRow reads SessionStore, so it composes again with the saved address when the editor closes.
            key(showServer.value) { ServerRow(showServer) }
            MenuRow("退出登录") { showLogout.value = true }
        }
        // The footer appears only once config is non-null.
        if (config != null) {
            Spacer(Modifier.height(14.dp))
            Text("客服 QQ ${config.serviceQq} · ${config.serviceEmail}\n${config.siteName} v${config.appVersion}",
                color = CvColors.muted.copy(alpha = 0.6f), fontSize = 10.5.sp, lineHeight = 16.sp)
        }
        Spacer(Modifier.height(24.dp))
    }

    // Each dialog composes only while its flag is true. ProfileDialog writes false to that same
    // flag on dismiss, so a back press or outside tap closes it just as the pieces' own buttons
    // do.
    if (showNotices.value) ProfileDialog(showNotices) { ProfileNoticesContent(noticesLoading, notices, showNotices) }
    // A new ProfilePasswordContent is built on each recomposition. It stores only the remembered
    // holders, so the form keeps its values, and with brings its ColumnScope Content extension
    // into scope.
    if (showPassword.value) ProfileDialog(showPassword) {
        with(ProfilePasswordContent(oldPwd, newPwd, confirmPwd, pwdError, onToast, pwdSubmitting, showPassword)) { Content() }
    }
    // The server editor shares serverInput with the screen, so the typed text survives the dialog
    // closing.
    if (showServer.value) ProfileDialog(showServer) { ProfileServerContent(serverInput, onToast, showServer) }
    if (showLogout.value) ProfileDialog(showLogout) { ProfileLogoutContent(ctx, onLoggedOut, showLogout) }
}

/**
 * As a ColumnScope extension it can only be called inside a column, such as a GlassCard's content.
 * The full-width row, padding included, is the tap target.
 */
@Composable
private fun ColumnScope.MenuRow(label: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = CvColors.text, fontSize = 13.sp, modifier = Modifier.weight(1f))
        Icon(Icons.Filled.KeyboardArrowRight, contentDescription = null, tint = CvColors.muted, modifier = Modifier.size(16.dp))
    }
}

/**
 * Shared by all four dialogs. The content is a ColumnScope extension, so each piece emits straight
 * into the card's column.
 */
@Composable
private fun ProfileDialog(show: MutableState<Boolean>, content: @Composable ColumnScope.() -> Unit) {
    // Dismissal only writes false to show. Typed text, loaded notices and submitting state are
    // left as they are.
    Dialog(onDismissRequest = { show.value = false }) { GlassCard(content = content) }
}
