package com.welbevan.app

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import com.welbevan.app.vpn.VpnManager
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stand-in API server that `bash stubs/standins.sh run` starts. */
const val SERVER = "http://127.0.0.1:8010"

/** An IPv4/UDP DNS query (A record, id 0x1234) from 10.8.0.2:40000 to 10.8.0.1:53, as an app sends it into the TUN. */
fun dnsQueryPacket(name: String): ByteArray {
    val qname = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0.toByte()
    val dns = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + qname.toByteArray() + byteArrayOf(0, 1, 0, 1)
    return ByteBuffer.allocate(28 + dns.size).put(0x45).put(0).putShort((28 + dns.size).toShort()).putInt(0)
        .put(64).put(17).putShort(0).put(byteArrayOf(10, 8, 0, 2)).put(byteArrayOf(10, 8, 0, 1))
        .putShort(40000.toShort()).putShort(53).putShort((8 + dns.size).toShort()).putShort(0).put(dns).array()
}

/** Starts MainActivity under Robolectric against the stand-ins, as the app is started. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule val compose = createEmptyComposeRule()
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before
    fun pointAtStandIns() {
        SessionStore.init(RuntimeEnvironment.getApplication())
        SessionStore.serverUrl = SERVER
        VpnManager.onDisconnected() // the object outlives a test under Robolectric, not a process
    }

    @After
    fun closeActivity() { scenario?.close() }

    /** Starts MainActivity and waits until the splash has given way to the first screen. */
    fun launch() {
        scenario?.close()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        waitUntil { compose.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    val activity: MainActivity get() { var a: MainActivity? = null; scenario!!.onActivity { a = it }; return a!! }

    /** Registers a new account, which is then the stored login. */
    fun newAccount(password: String = "secret1", invite: String = ""): String {
        val email = "u${System.nanoTime()}@test.example"
        Repo.register(email, password, "", invite)
        return email
    }

    /** A new account's home screen, once the node list has arrived and a node is picked. */
    fun signedIn(): String = newAccount().also { launch(); waitText("香港 01") }

    fun waitText(text: String, substring: Boolean = false, timeoutMs: Long = 15_000) =
        waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** Waits, letting the main looper run what the app's background work posts to it. */
    fun waitUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) =
        compose.waitUntil(timeoutMs) { compose.waitForIdle(); condition() }

    /** Clicks the node with [text], scrolled into view first where it lies in a list or a scrolling column. */
    fun click(text: String, substring: Boolean = false) {
        if (compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isEmpty()) {
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring))
        }
        val inScroll = hasText(text, substring) and hasAnyAncestor(hasScrollAction())
        if (compose.onAllNodes(inScroll).fetchSemanticsNodes().isNotEmpty()) compose.onNode(inScroll).performScrollTo()
        compose.onNodeWithText(text, substring).performClick()
    }

    fun type(label: String, value: String) { compose.onNodeWithText(label).performTextInput(value) }

    fun tab(label: String) = compose.onNode(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(label))).performClick()

    /** Opens the profile tab and waits for its traffic card: the bars, when they arrive, push the rows below them down under a click. */
    fun profileTab() { tab("我的"); waitText("共 ", substring = true) }

    /** The power button: the home screen's one control with neither text nor description. */
    fun power() = compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)
        and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
}
