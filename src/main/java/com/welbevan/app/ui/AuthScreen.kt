/*
 * Shows a sign-in and sign-up screen whose form fields, mode, loading flag and error text live in
 * remembered Compose state inside AuthScreen. The local submit function checks the form, sets
 * loading and passes three lambdas to async: the request to Repo, a success handler and a failure
 * handler. On success the result is split into a User and a Membership and handed to onAuthed; on
 * failure the exception message becomes the error text. A dialog edits SessionStore.serverUrl,
 * which the footer card also shows, and ModeTab draws the two segments that switch isRegister.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.welbevan.app.core.AppConfig
import com.welbevan.app.core.Membership
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import com.welbevan.app.core.User
import com.welbevan.app.core.async
import com.welbevan.app.ui.components.AppBackground
import com.welbevan.app.ui.components.CvTextField
import com.welbevan.app.ui.components.GlassCard
import com.welbevan.app.ui.components.PrimaryButton
import com.welbevan.app.ui.theme.CvColors

@Composable
fun AuthScreen(config: AppConfig?, onAuthed: (User, Membership) -> Unit) {
    // Switching modes keeps what was typed in account and password, because nothing here clears
    // them; the extra fields only appear while this is true.
    var isRegister by remember { mutableStateOf(false) }
    var account by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var invite by remember { mutableStateOf("") }
    // Becomes true only after validation passes, and both async callbacks set it back to false, so
    // the button's loading state always ends whether the request succeeds or fails.
    var loading by remember { mutableStateOf(false) }
    // An empty string means no message; any other value is shown in red under the fields.
    var error by remember { mutableStateOf("") }
    var showServer by remember { mutableStateOf(false) }

    // Validates the form, then logs in or registers in the background.
    fun submit() {
        // Clearing first removes a message left by an earlier attempt, even when this attempt
        // passes validation and goes on to the network.
        error = ""
        // isBlank also rejects input made only of spaces, and the prompt wording depends on the
        // current mode.
        if (account.isBlank() || password.isBlank()) {
            error = if (isRegister) "请填写邮箱和密码" else "请填写账号和密码"
            return
        }
        // The length check runs on the untrimmed password, so five characters fail and six pass.
        // The password is also sent untrimmed, while account, phone and invite are trimmed.
        if (password.length < 6) { error = "密码至少 6 位"; return }
        loading = true
        // Phone and invite are optional and are sent as trimmed strings, so an untouched field
        // goes to Repo.register as an empty string, not null.
        if (isRegister) {
            async(
                { Repo.register(account.trim(), password, phone.trim(), invite.trim()) },
                { (u, m) -> loading = false; onAuthed(u, m) },
                { loading = false; error = it.message ?: "注册失败" }
            )
        } else {
            // Login sends only account and password; phone or invite typed earlier in register
            // mode are ignored.
            async(
                { Repo.login(account.trim(), password) },
                { (u, m) -> loading = false; onAuthed(u, m) },
                { loading = false; error = it.message ?: "登录失败" }
            )
        }
    }

    AppBackground {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .imePadding()
                .padding(horizontal = 24.dp, vertical = 30.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.height(28.dp))
            Box(
                Modifier
                    .size(78.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(Brush.linearGradient(listOf(CvColors.blue, CvColors.purple))),
                contentAlignment = Alignment.Center
            ) {
                Text("云", color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(18.dp))
            // The default name is used only when config or siteName is null; a non-null empty
            // siteName would show as blank.
            Text(config?.siteName ?: "酷云VPN", color = CvColors.text, fontSize = 26.sp,
                fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            // takeIf treats a blank subtitle as missing, so whitespace-only text falls back to the
            // default as well.
            Text(config?.siteSubtitle?.takeIf { it.isNotBlank() } ?: "极速 · 稳定 · 无日志",
                color = CvColors.muted, fontSize = 12.5.sp)
            Spacer(Modifier.height(28.dp))

            GlassCard(cornerRadius = 20) {
                Row(Modifier.fillMaxWidth().padding(4.dp)) {
                    // Each tab gets weight 1f, so the two split the row's width equally.
                    ModeTab("登录", !isRegister, Modifier.weight(1f)) { isRegister = false }
                    ModeTab("注册", isRegister, Modifier.weight(1f)) { isRegister = true }
                }
                Spacer(Modifier.height(14.dp))
                CvTextField(account, { account = it }, "电子邮箱",
                    icon = Icons.Filled.Email, keyboard = KeyboardType.Email)
                Spacer(Modifier.height(12.dp))
                // In register mode the keyboard action moves on to the next field, and only the
                // invite field's Done submits. In login mode Done on this field submits right
                // away.
                CvTextField(password, { password = it }, "登录密码",
                    icon = Icons.Filled.Lock, isPassword = true,
                    keyboard = KeyboardType.Password,
                    imeAction = if (isRegister) ImeAction.Next else ImeAction.Done,
                    onImeAction = { if (!isRegister) submit() })
                if (isRegister) {
                    Spacer(Modifier.height(12.dp))
                    CvTextField(phone, { phone = it }, "手机号（选填）",
                        icon = Icons.Filled.Phone, keyboard = KeyboardType.Phone)
                    Spacer(Modifier.height(12.dp))
                    CvTextField(invite, { invite = it }, "邀请码（选填）",
                        icon = Icons.Filled.CardGiftcard,
                        imeAction = ImeAction.Done,
                        onImeAction = { submit() })
                }
                if (error.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    Text(error, color = CvColors.red, fontSize = 12.sp)
                }
                Spacer(Modifier.height(18.dp))
                // The button needs both fields to be non-blank, but submit still checks the
                // password length, so a short password shows an error, not a disabled button.
                PrimaryButton(
                    text = if (isRegister) "注册并登录" else "登 录",
                    enabled = account.isNotBlank() && password.isNotBlank(),
                    loading = loading
                ) { submit() }
            }

            Spacer(Modifier.height(16.dp))
            GlassCard(cornerRadius = 14) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.Dns, null, tint = CvColors.muted, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    // maxLines and weight(1f) let a long address be cut short while the edit link
                    // keeps its space.
                    Text("服务器：${SessionStore.serverUrl}", color = CvColors.muted,
                        fontSize = 11.sp, maxLines = 1, modifier = Modifier.weight(1f))
                    Text("修改", color = CvColors.blue, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable { showServer = true })
                }
            }
            Spacer(Modifier.height(18.dp))
            Text("演示账号：demo@demo-site.example / demo1234\n默认服务器 10.0.2.2:8010（模拟器直连本机后端）",
                color = CvColors.muted.copy(alpha = 0.75f), fontSize = 11.sp,
                textAlign = TextAlign.Center, lineHeight = 17.sp)
            Spacer(Modifier.height(30.dp))
        }
    }

    if (showServer) {
        // This state is created inside the if block, so it leaves composition when the dialog
        // closes and starts again from the current serverUrl each time the dialog opens.
        var input by remember { mutableStateOf(SessionStore.serverUrl) }
        // Dismissing the dialog throws away the edited text without saving it.
        Dialog(onDismissRequest = { showServer = false }) {
            GlassCard(cornerRadius = 20) {
                Text("服务器地址（域名或 IP，不是代码）", color = CvColors.text,
                    fontWeight = FontWeight.Bold, fontSize = 15.sp)
                Spacer(Modifier.height(12.dp))
                CvTextField(input, { input = it }, "例如 https://api.service.example  或 http://203.0.113.4:8010",
                    icon = Icons.Filled.Dns, keyboard = KeyboardType.Uri)
                Spacer(Modifier.height(6.dp))
                Text("支持 https / http，可带路径前缀（如 http://203.0.113.4/api）。示例：https://api.service.example",
                    color = CvColors.muted, fontSize = 11.sp)
                Spacer(Modifier.height(18.dp))
                // The input is stored exactly as typed; this screen does no trimming or format
                // check before it is saved.
                PrimaryButton("保存", enabled = true) {
                    SessionStore.serverUrl = input
                    showServer = false
                }
            }
        }
    }
}

/**
 * The inactive tab uses a fully transparent gradient, so both states pass a Brush to the same
 * background call.
 */
@Composable
internal fun ModeTab(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // clip comes before background and clickable, so both the gradient and the click area follow
    // the rounded corners.
    Box(
        modifier = modifier
            .height(38.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(
                if (selected) Brush.linearGradient(listOf(CvColors.blue, CvColors.purple))
                else Brush.linearGradient(listOf(Color.Transparent, Color.Transparent))
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (selected) Color.White else CvColors.muted, fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}
