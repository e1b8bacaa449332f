package com.welbevan.app

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.sun.net.httpserver.HttpServer
import com.welbevan.app.core.OrderStatus
import com.welbevan.app.core.Repo
import com.welbevan.app.core.SessionStore
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Test

/** The plans tab: plans and orders, a purchase refused by the payment stand-in, and one with a faked paid answer. */
class PlansTest : AppTest() {
    private fun buyTheMonthlyPlan() {
        tab("套餐")
        waitText("月度套餐")
        // The first buy button is clicked. The pay button's label then names the ¥15.00 price, so
        // a different first plan would not match the click that follows.
        compose.onAllNodesWithText("立即开通")[0].performClick()
        click("立即支付 ¥15.00")
    }

    @Test
    fun plansAndOrdersLoadAndAnUnpaidPurchaseStaysPending() {
        signedIn()
        buyTheMonthlyPlan()
        waitText("支付渠道暂不可用，订单未支付")
        assertEquals(listOf(OrderStatus.pending), Repo.orders().map { it.status })
        // Relaunching reloads plans and orders, so the pending order found afterwards comes from
        // the server and not from the earlier screen's state.
        launch()
        tab("套餐")
        waitText("月度套餐")
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("待支付"))
        waitText("最近订单")
    }

    @Test
    fun aPaidAnswerShowsSuccessAndTheNewMembership() {
        val front = PaidFront()
        try {
            SessionStore.serverUrl = front.url
            signedIn()
            buyTheMonthlyPlan()
            waitText("支付成功")
            waitText("月度套餐 已开通")
            click("好的")
            waitText("当前 月度会员 · 剩余 30 天", substring = true)
        } finally {
            // stop(0) closes the front at once without waiting on open exchanges, and the finally
            // block runs it even when an assertion has failed.
            front.server.stop(0)
        }
    }

    /**
     * The one fake payment, among the tests alone: a front for the server stand-in that passes every
     * call on to it, except the pay call, which it answers as paid.
     */
    private class PaidFront {
        /**
         * Port 0 lets the system pick a free port, and url is built from the port actually bound.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        val url = "http://127.0.0.1:${server.address.port}"

        init {
            server.createContext("/") { ex ->
                val (status, body) = if (ex.requestURI.path.endsWith("/pay")) {
                    200 to """{"code":0,"msg":"ok","data":{"membership":{"active":true,"level":"月度会员",
                        "expire_time":"2027-01-16T00:00:00","remain_days":30,"traffic_total":107374182400,
                        "traffic_used":0,"traffic_left":107374182400,"traffic_percent":0,"device_limit":3}}}""".toByteArray()
                } else {
                    val c = URL(SERVER + ex.requestURI).openConnection() as HttpURLConnection
                    c.requestMethod = ex.requestMethod
                    ex.requestHeaders.getFirst("Authorization")?.let { c.setRequestProperty("Authorization", it) }
                    if (ex.requestMethod == "POST") {
                        c.doOutput = true
                        c.setRequestProperty("Content-Type", "application/json")
                        c.outputStream.use { it.write(ex.requestBody.readBytes()) }
                    }
                    c.responseCode to ((if (c.responseCode >= 400) c.errorStream else c.inputStream).use { it.readBytes() })
                }
                ex.sendResponseHeaders(status, body.size.toLong())
                ex.responseBody.use { it.write(body) }
            }
            server.start()
        }
    }
}
