package com.welbevan.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import com.welbevan.stubs.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The home dashboard, the nodes tab, and MainShell's choice of node and checks before connecting. */
class HomeAndNodesTest : AppTest() {
    /**
     * waitForIdle after the sleep runs what the reload posted to the main looper, so the list has
     * settled before the caller switches tabs.
     */
    private fun refreshNodes() {
        compose.onNodeWithContentDescription("刷新节点").performClick()
        Thread.sleep(500) // the reload shows no spinner while a list is known
        compose.waitForIdle()
    }

    /**
     * Several nodes can carry the upgrade label, so the first match is clicked once the scrolling
     * list has brought one into view. An off-screen lazy item has no node to click.
     */
    private fun clickUpgrade() {
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("升级"))
        compose.onAllNodesWithText("升级")[0].performClick()
    }

    @Test
    fun homeShowsTheDashboardAndRefreshes() {
        val email = signedIn()
        waitText("，${email.substringBefore('@')}", substring = true)
        for (text in listOf("香港 01", "点击开启安全加速", "未开通", "去开通", "剩余 10.0 GB", "--:--")) waitText(text)
        waitText("新加坡线路维护", substring = true) // the announcement of the app config
        Repo.updateProfile("新昵称")
        compose.onNodeWithContentDescription("刷新").performClick()
        waitText("，新昵称", substring = true)
    }

    @Test
    fun nodesTabListsSelectsRefreshesAndRefusesLockedNodes() {
        signedIn()
        tab("节点")
        waitText("共 5 个节点")
        waitText("香港 · SOCKS5 · 1000 Mbps")
        click("日本 东京")
        refreshNodes()
        tab("首页")
        waitText("日本 东京")
        tab("节点")
        clickUpgrade()
        waitText("该线路为高级专线，需标准版及以上套餐")
        // A locked node must stop before VPN consent is asked and before a session starts. So no
        // activity for result is pending, and the server lists no active session.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        assertTrue(Repo.activeSessions().isEmpty())
    }

    @Test
    fun mainShellPicksTheStoredNodeThenKeepsASelection() {
        newAccount()
        SessionStore.selectedNodeId = 4 // the stored id comes before the first accessible node
        launch()
        waitText("美国 洛杉矶")
        tab("节点")
        click("新加坡 01")
        refreshNodes() // a selection still in the list survives a reload, over the stored id
        tab("首页")
        waitText("新加坡 01")
    }

    @Test
    fun connectAsksConsentOnlyForAnAllowedNodeAndStopsWhenRefused() {
        signedIn()
        tab("节点")
        clickUpgrade()
        assertNull(shadowOf(activity).peekNextStartedActivityForResult())
        compose.onAllNodesWithText("连接")[0].performClick()
        // Unlike the locked node, a node the account may use reaches the consent request. Refusing
        // it must leave no VPN service started and no session on the server.
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        Host.answerVpnConsent(activity, allow = false)
        waitText("未授予 VPN 权限，无法建立连接")
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
        assertEquals(emptyList<Any>(), Repo.activeSessions())
    }
}
