package com.welbevan.app

import android.app.NotificationManager
import androidx.compose.ui.test.onAllNodesWithText
import com.welbevan.app.core.Repo
import com.welbevan.app.vpn.VpnManager
import com.welbevan.stubs.Host
import com.welbevan.stubs.Tun
import java.nio.ByteBuffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Connect and disconnect: consent, session, the service's DNS relay through dante and dnsmasq, heartbeat, stop. */
class TunnelTest : AppTest() {
    private fun connect() {
        waitText("香港 01") // the node that MainShell picks once the list arrives
        power()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        Host.answerVpnConsent(activity, allow = true)
        waitUntil { Host.startServices() > 0 }
        waitText("已连接 · 香港 01")
    }

    @Test
    fun connectRelaysDnsThroughTheNodeAndHeartbeats() {
        signedIn()
        connect()
        val sessions = Repo.activeSessions()
        assertEquals(listOf("香港 01"), sessions.map { it.nodeName })
        val notes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notes.any { it.extras.getString("android.text").orEmpty().startsWith("已连接") })

        val reply = dnsQueryThroughTun("check.vpn.test")
        assertEquals("10.20.30.40", reply.takeLast(4).joinToString(".") { (it.toInt() and 0xFF).toString() })
        waitUntil { VpnManager.downBytes >= reply.size }
        waitText("已连接 · 香港 01")
        assertTrue(compose.onAllNodesWithText("--:--").fetchSemanticsNodes().isEmpty())

        // The heartbeat, every 20 s, carries the session's traffic to the server.
        waitUntil(30_000) { Repo.activeSessions().single().downBytes >= reply.size }
        // A server-side stop ends the tunnel at the next heartbeat, with its reason on screen.
        Repo.kickSession(sessions.single().sessionKey)
        waitText("该设备已被下线", timeoutMs = 30_000)
        assertEquals(VpnManager.Status.ERROR, VpnManager.status)
    }

    @Test
    fun theConnectedRowOrThePowerButtonDisconnectsAndTheSessionEndIsReported() {
        signedIn()
        connect()
        dnsQueryThroughTun("check.vpn.test")
        tab("节点")
        click("断开")
        waitUntil { Host.startServices() > 0 }
        waitUntil { Repo.activeSessions().isEmpty() }
        assertTrue(Repo.traffic().nodes.single { it.name == "香港 01" }.bytes > 0)
        tab("首页")
        waitText("点击开启安全加速")

        connect()
        power()
        waitUntil { Host.startServices() > 0 }
        waitText("点击开启安全加速")
        waitUntil { Repo.activeSessions().isEmpty() }
    }

    /** Writes a DNS query into the TUN, as an app would, and reads the reply packet that the service writes back. */
    private fun dnsQueryThroughTun(name: String): ByteArray {
        val apps = Tun.apps!!
        apps.write(ByteBuffer.wrap(dnsQueryPacket(name)))
        val buf = ByteBuffer.allocate(2048)
        apps.read(buf)
        return buf.array().copyOf(buf.position())
    }
}
