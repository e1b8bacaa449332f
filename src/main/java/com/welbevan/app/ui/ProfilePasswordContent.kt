/*
 * Renders a change-password form into the caller's column: three masked fields, an error line, and
 * cancel and confirm buttons, all driven by MutableState objects the caller owns and passes in.
 * Confirm validates locally first, then sets submitting, clears the error and hands
 * Repo.changePassword to async. Success goes through onPasswordChanged, and failure resets
 * submitting and shows the exception message. While submitting is true, both buttons are disabled
 * and confirm shows a spinner, so a second request cannot start. Either button closes the form by
 * setting showPassword to false.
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.welbevan.app.core.Repo
import com.welbevan.app.core.async
import com.welbevan.app.ui.components.CvTextField
import com.welbevan.app.ui.theme.CvColors

/**
 * Every field is caller-owned state, so edits made here are visible to the caller and reads here
 * follow the caller's writes.
 */
class ProfilePasswordContent(
    private val oldPwd: MutableState<String>,
    private val newPwd: MutableState<String>,
    private val confirmPwd: MutableState<String>,
    private val error: MutableState<String>,
    private val onNotify: (String) -> Unit,
    private val submitting: MutableState<Boolean>,
    private val showPassword: MutableState<Boolean>,
) {
    /**
     * Declared on ColumnScope so its children are emitted straight into the caller's column.
     */
    @Composable
    fun ColumnScope.Content() {
        Text("修改密码", color = CvColors.text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(14.dp))
        CvTextField(oldPwd.value, { oldPwd.value = it }, "原密码", Modifier.padding(bottom = 10.dp), visualTransformation = PasswordVisualTransformation())
        CvTextField(newPwd.value, { newPwd.value = it }, "新密码", Modifier.padding(bottom = 10.dp), visualTransformation = PasswordVisualTransformation())
        CvTextField(confirmPwd.value, { confirmPwd.value = it }, "确认新密码", visualTransformation = PasswordVisualTransformation())
        // An empty string means no error, which is why submit resets it to "" before the request.
        if (error.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Text(error.value, color = CvColors.red, fontSize = 11.sp)
        }
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Cancel only clears showPassword, leaving the typed fields and any error as they are.
            Box(Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp)).background(CvColors.panel2).clickable(enabled = !submitting.value) { showPassword.value = false }, contentAlignment = Alignment.Center) {
                Text("取消", color = CvColors.muted, fontSize = 12.5.sp)
            }
            Box(Modifier.weight(1f).height(42.dp).clip(RoundedCornerShape(12.dp)).background(Brush.linearGradient(listOf(CvColors.blue, CvColors.purple))).clickable(enabled = !submitting.value) {
                // Checks run in order, so "abc" typed twice reports the length error, while
                // "abcdef" against "abcdeg" passes the length check and fails the match. The old
                // password is not checked locally.
                when {
                    newPwd.value.length < 6 -> error.value = "新密码至少 6 位"
                    newPwd.value != confirmPwd.value -> error.value = "两次输入的新密码不一致"
                    else -> {
                        // Set before the call so the disabled buttons and spinner cover the whole
                        // request.
                        submitting.value = true
                        error.value = ""
                        async(
                            { Repo.changePassword(oldPwd.value, newPwd.value) },
                            { onPasswordChanged(onNotify, submitting, showPassword, it) },
                        ) {
                            // On failure the buttons are enabled again and the form stays open,
                            // showing the exception message or the fallback text.
                            submitting.value = false
                            error.value = it.message ?: "修改失败"
                        }
                    }
                }
            }, contentAlignment = Alignment.Center) {
                if (submitting.value) CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("确认修改", color = Color.White, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
            }
        }
    }

    /**
     * Runs on success: it re-enables the buttons, closes the form, then notifies the caller.
     */
    private fun onPasswordChanged(
        onNotify: (String) -> Unit,
        submitting: MutableState<Boolean>,
        showPassword: MutableState<Boolean>,
        message: String,
    ) {
        submitting.value = false
        showPassword.value = false
        onNotify("密码已修改")
    }
}
