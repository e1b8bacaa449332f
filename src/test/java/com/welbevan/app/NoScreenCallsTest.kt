package com.welbevan.app

import com.welbevan.app.core.OrderStatus
import com.welbevan.app.core.Repo
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The public calls that no screen makes still work against the server. */
class NoScreenCallsTest : AppTest() {
    @Test
    fun profileUpdateProfileAndCancelOrder() {
        val email = newAccount()
        Repo.updateProfile("新的昵称")
        val profile = Repo.profile()
        assertEquals(email, profile.getJSONObject("user").getString("email"))
        assertEquals("新的昵称", profile.getJSONObject("user").getString("nickname"))
        assertEquals("免费用户", profile.getJSONObject("membership").getString("level"))

        // Once cancelled, the order is listed as cancelled. A second cancel of the same order
        // number is refused, and Repo surfaces the server's message as the IOException's message.
        val order = Repo.createOrder(2, "wxpay")
        Repo.cancelOrder(order.orderNo)
        assertEquals(listOf(OrderStatus.cancelled), Repo.orders().map { it.status })
        assertEquals("订单状态不可取消", assertThrows(IOException::class.java) { Repo.cancelOrder(order.orderNo) }.message)
    }
}
