/*
 * Renders the body of the login and registration card and keeps no state of its own: the mode
 * flag, every field, the error text and the loading flag live in MutableState holders owned by the
 * caller. Reading each .value here makes this scope recompose when that holder changes, and writes
 * from the tabs and fields trigger that redraw. As a ColumnScope extension, its children stack
 * directly inside the caller's Column. The button passes the same holders and onAuthed to submit,
 * and while loadingState is true the button is greyed out, cannot be clicked and shows a spinner.
 */
package com.welbevan.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.welbevan.app.core.Membership
import com.welbevan.app.core.Repo
import com.welbevan.app.core.User
import com.welbevan.app.core.async
import com.welbevan.app.ui.components.CvTextField
import com.welbevan.app.ui.theme.CvColors

/** Auth card body: login/register tabs, input fields, error line and the submit button. */
@Composable
internal fun ColumnScope.AuthScreenColumnContent(
    onAuthed: (User, Membership) -> Unit,
    isRegisterState: MutableState<Boolean>,
    errorState: MutableState<String>,
    accountState: MutableState<String>,
    passwordState: MutableState<String>,
    phoneState: MutableState<String>,
    inviteState: MutableState<String>,
    loadingState: MutableState<Boolean>,
) {
    // The 4dp inner padding leaves a strip of the translucent background around both tabs, so the
    // selected tab sits inside a track.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(CvColors.bg.copy(alpha = 0.55f))
            .padding(4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Each tab sets the mode and clears errorState, so a message left over from the other mode
        // disappears on switching. The two weight(1f) tabs split the row evenly.
        ModeTab(
            label = "登录",
            selected = !isRegisterState.value,
            modifier = Modifier.weight(1f),
            onClick = {
                isRegisterState.value = false
                errorState.value = ""
            },
        )
        ModeTab(
            label = "注册",
            selected = isRegisterState.value,
            modifier = Modifier.weight(1f),
            onClick = {
                isRegisterState.value = true
                errorState.value = ""
            },
        )
    }
    Spacer(Modifier.height(16.dp))
    // In register mode the label asks only for an email, and in login mode it allows an email or a
    // phone number. The text stays in accountState across mode switches.
    CvTextField(
        value = accountState.value,
        onValueChange = { accountState.value = it },
        label = if (isRegisterState.value) "邮箱" else "邮箱 / 手机号",
        modifier = Modifier.padding(bottom = 12.dp),
        placeholder = "请输入账号",
    )
    // PasswordVisualTransformation masks only what is displayed; passwordState holds the real
    // text. The 6-32 length shown in the placeholder is not checked here.
    CvTextField(
        value = passwordState.value,
        onValueChange = { passwordState.value = it },
        label = "密码",
        modifier = Modifier.padding(bottom = 12.dp),
        placeholder = "6-32 位密码",
        visualTransformation = PasswordVisualTransformation(),
    )
    // The phone and invite fields are composed only in register mode. Their holders belong to the
    // caller, so text typed into them is kept after switching back to login.
    if (isRegisterState.value) {
        CvTextField(
            value = phoneState.value,
            onValueChange = { phoneState.value = it },
            label = "手机号（选填）",
            modifier = Modifier.padding(bottom = 12.dp),
            placeholder = "用于登录与找回账号",
        )
        // This field has no bottom padding; the 12dp Spacer after it supplies the gap instead.
        CvTextField(
            value = inviteState.value,
            onValueChange = { inviteState.value = it },
            label = "邀请码（选填）",
            placeholder = "填写邀请码双方各得 2GB 流量",
        )
        Spacer(Modifier.height(12.dp))
    }
    // An empty string means no error. The line is left out entirely in that case, so the layout
    // grows when a message appears.
    if (errorState.value.isNotEmpty()) {
        Text(
            text = errorState.value,
            color = CvColors.red,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
        )
    }
    Spacer(Modifier.height(6.dp))
    Box(
        Modifier
            .fillMaxWidth()
            .height(50.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (loadingState.value) {
                    // A gradient with two identical stops gives a flat muted fill, so both
                    // branches produce a Brush.
                    Brush.linearGradient(listOf(CvColors.muted, CvColors.muted))
                } else {
                    Brush.linearGradient(listOf(CvColors.blue, CvColors.purple))
                },
            )
            .clickable(enabled = !loadingState.value) {
                // submit gets the state holders themselves rather than their current values.
                submit(
                    errorState = errorState,
                    account = accountState,
                    password = passwordState,
                    isRegister = isRegisterState,
                    loading = loadingState,
                    phone = phoneState,
                    invite = inviteState,
                    onAuthed = onAuthed,
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // The spinner takes the label's place, so the 50dp button keeps its height.
        if (loadingState.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            Text(
                text = if (isRegisterState.value) "注册并登录" else "登录",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** AuthScreen's own checks and calls, on the caller's state holders: login, or register with the optional fields. */
private fun submit(
    errorState: MutableState<String>,
    account: MutableState<String>,
    password: MutableState<String>,
    isRegister: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    phone: MutableState<String>,
    invite: MutableState<String>,
    onAuthed: (User, Membership) -> Unit,
) {
    errorState.value = ""
    val register = isRegister.value
    if (account.value.isBlank() || password.value.isBlank()) {
        errorState.value = if (register) "请填写邮箱和密码" else "请填写账号和密码"
        return
    }
    if (password.value.length < 6) { errorState.value = "密码至少 6 位"; return }
    loading.value = true
    val acc = account.value.trim()
    val pwd = password.value
    val ph = phone.value.trim()
    val inv = invite.value.trim()
    async(
        { if (register) Repo.register(acc, pwd, ph, inv) else Repo.login(acc, pwd) },
        { (u, m) -> loading.value = false; onAuthed(u, m) },
        { loading.value = false; errorState.value = it.message ?: if (register) "注册失败" else "登录失败" },
    )
}
