/*
 * Drives the auth screen from cold launches, with the login state arranged in SessionStore before
 * each launch(). Each launch replaces the previous activity, so one test can walk from no login,
 * to a stored login refreshed from the server, to a token the server rejects, which must clear the
 * stored login.
 */
package com.welbevan.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

/** Start, sign in, register and the server address, from the auth screen. */
class StartAndAuthTest : AppTest() {
    @Test
    fun startShowsAuthThenRefreshesAStoredLoginOrDropsAFailedOne() {
        launch()
        waitText("登 录")
        waitText("服务器：$SERVER")

        // newAccount stores the login, so the next launch opens the home screen, which shows the
        // nickname fetched from the server.
        newAccount()
        Repo.updateProfile("服务端昵称") // the cached user still holds the old nickname
        launch()
        waitText("服务端昵称", substring = true)

        // A token the server does not accept makes start fall back to the auth screen and drop the
        // stored login.
        SessionStore.token = "expired"
        launch()
        waitText("登 录")
        assertFalse(SessionStore.loggedIn)
    }

    @Test
    fun signInWithAccountAndPassword() {
        launch()
        type("电子邮箱", "demo@demo-site.example")
        type("登录密码", "wrong-password")
        compose.onNodeWithText("wrong-password").assertDoesNotExist() // the field shows only dots
        click("登 录")
        waitText("账号或密码错误")
        compose.onNodeWithText("登录密码").performTextReplacement("demo1234")
        click("登 录")
        waitText("，演示用户", substring = true)
    }

    @Test
    fun authFormRefusesEmptyFieldsAndShortPasswords() {
        launch()
        // The password field's IME action submits the form, so the empty-field check is reached
        // without the button.
        compose.onNodeWithText("登录密码").performImeAction()
        waitText("请填写账号和密码")
        type("电子邮箱", "demo@demo-site.example")
        type("登录密码", "12345")
        click("登 录")
        waitText("密码至少 6 位")
        compose.onNodeWithText("登录密码").performTextReplacement("123456")
        click("登 录")
        waitText("账号或密码错误") // six characters pass the form and reach the server
        click("注册")
        compose.onNodeWithText("电子邮箱").performTextReplacement("")
        compose.onNodeWithText("邀请码（选填）").performImeAction()
        waitText("请填写邮箱和密码")
    }

    @Test
    fun registerWithPhoneAndAnotherUsersInviteCode() {
        val inviter = Repo.register("i${System.nanoTime()}@test.example", "secret1", "", "").first
        Repo.logout()
        val email = "r${System.nanoTime()}@test.example"
        // nanoTime modulo 10^8 adds up to eight digits after the 139 prefix, giving each run a
        // different phone number.
        val phone = "139${System.nanoTime() % 100_000_000}"
        launch()
        click("注册")
        type("电子邮箱", email)
        type("登录密码", "secret1")
        type("手机号（选填）", phone)
        type("邀请码（选填）", inviter.inviteCode)
        click("注册并登录")
        waitText("剩余 12.0 GB") // the free tier's 10 GB and the invite bonus
        assertEquals(phone, Repo.me().first.phone)
    }

    @Test
    fun serverAddressIsSavedAndUsedByTheNextCall() {
        launch()
        click("修改")
        // Nothing is expected to listen on loopback port 9, so the login fails and the screen
        // shows the connection error's message.
        compose.onNodeWithText("例如", substring = true).performTextReplacement("http://127.0.0.1:9")
        click("保存")
        waitText("服务器：http://127.0.0.1:9")
        type("电子邮箱", "demo@demo-site.example")
        type("登录密码", "demo1234")
        click("登 录")
        waitText("Connection refused", substring = true)

        click("修改")
        compose.onNodeWithText("例如", substring = true).performTextReplacement("http://localhost:8010")
        click("保存")
        click("登 录")
        waitText("首页")

        profileTab()
        click("服务器地址", substring = true)
        // The padded value checks that the saved address is trimmed: SessionStore.serverUrl equals
        // SERVER without the spaces.
        compose.onNodeWithText("API 地址").performTextReplacement(" $SERVER ")
        click("保存")
        waitText("服务器地址已更新")
        waitText(SERVER)
        assertEquals(SERVER, SessionStore.serverUrl)
    }
}
