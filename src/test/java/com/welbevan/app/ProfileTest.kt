/*
 * Checks the profile tab against data set up through Repo before launch, then the password form's
 * checks in order, and the logout's effect on the server.
 */
package com.welbevan.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.welbevan.app.core.ApiClient
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import java.io.IOException
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The profile tab: user, traffic, devices, notices, change password and logout. */
class ProfileTest : AppTest() {
    /**
     * Replaces a field's whole text, so a later retry of the form overwrites the earlier value
     * instead of appending to it.
     */
    private fun replace(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    @Test
    fun profileShowsUserTrafficDevicesAndNotices() {
        val email = newAccount()
        // The session appears as an online device. The heartbeat's 1000 up and 5000 down bytes
        // make the traffic total 6000 B, shown as 5.86 KB, and the row shows ↓4.88 KB ↑1000 B.
        val session = Repo.startSession(1, "1.0.0")
        Repo.heartbeat(session.sessionKey, 1000, 5000)
        launch()
        tab("我的")
        waitText(email)
        waitText("邀请码 ${Repo.me().first.inviteCode}")
        waitText("共 5.86 KB")
        // The last five characters of an ISO date are MM-DD.
        waitText(LocalDate.now().toString().takeLast(5))
        waitText("${session.assignedIp} · ↓4.88 KB ↑1000 B")
        click("下线")
        waitText("暂无在线设备")
        assertTrue(Repo.activeSessions().isEmpty())
        click("消息公告")
        waitText("欢迎使用")
        waitText("线路维护")
    }

    @Test
    fun changePasswordChecksTheFormThenLogoutEndsTheToken() {
        val email = newAccount("secret1")
        launch()
        profileTab()
        click("修改密码")
        replace("原密码", "secret1")
        replace("新密码", "abc")
        replace("确认新密码", "abc")
        click("确认修改")
        // Length is checked before the match: with both fields at three characters, the
        // short-password message appears, not the mismatch one.
        waitText("新密码至少 6 位")
        replace("新密码", "abcdef")
        replace("确认新密码", "abcdeg")
        click("确认修改")
        waitText("两次输入的新密码不一致")
        replace("确认新密码", "abcdef")
        click("确认修改")
        waitText("密码已修改")

        val token = SessionStore.token
        click("退出登录")
        click("确认退出")
        waitText("登 录")
        // Putting the old token back into the client shows that the server ended it, not just the
        // app's stored copy. Then the old password fails and the new one logs in.
        ApiClient.token = token
        assertEquals("登录已失效，请重新登录", assertThrows(IOException::class.java) { Repo.me() }.message)
        assertEquals("账号或密码错误", assertThrows(IOException::class.java) { Repo.login(email, "secret1") }.message)
        assertEquals(email, Repo.login(email, "abcdef").first.email)
    }
}
