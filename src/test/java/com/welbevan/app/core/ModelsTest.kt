/*
 * Parses an empty JSONObject with each model's from, to pin the default for every missing key. A
 * few keys are then set where from does more than read them: a capped percentage, and blank or
 * null times.
 */
package com.welbevan.app.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelsTest {
    @Test
    fun missingKeysTakeTheirDefaults() {
        val none = JSONObject()
        val config = AppConfig.from(none)
        assertEquals(listOf("酷云VPN", "", "1.0.0"), listOf(config.siteName, config.announcement, config.appVersion))
        assertTrue(config.registerEnabled)
        val m = Membership.from(none)
        assertEquals(listOf<Any?>("免费用户", null, 3, 0f), listOf(m.level, m.expireTime, m.deviceLimit, m.usedPercent))
        // A traffic_percent of 130 comes out as 1f, so usedPercent is capped at 1.
        assertEquals(1f, Membership.from(JSONObject().put("traffic_percent", 130)).usedPercent)
        assertEquals(NodeConfig("", 0, 1080, "1.1.1.1", 1400, "smart"), NodeConfig.from(none))
        assertEquals(listOf<Any>("公告", false), Notice.from(none).let { listOf(it.typeText, it.isTop) })
        // A blank paid_time string is read as no time, the same as a missing key.
        assertNull(Order.from(JSONObject().put("paid_time", " ")).paidTime)
        assertEquals(1, Plan.from(none).deviceLimit)
        val s = StartSessionResult.from(none)
        assertEquals(listOf<Any>("10.8.0.2", 3, 1080, "1.1.1.1", 1400), listOf(s.assignedIp, s.deviceLimit, s.tunnel.socksPort, s.tunnel.dns, s.tunnel.mtu))
        assertNull(User.from(none).lastLoginTime)
        val n = VpnNode.from(none)
        assertEquals(listOf<Any?>("online", true, null, "--", "0%"), listOf(n.status, n.accessible, n.config, n.latencyText, n.loadText))
        assertFalse(n.isVip)
    }

    @Test
    fun anExplicitNullPaidTimeLeavesTheOrderUnpaid() {
        // JSONObject.NULL differs from a missing key; org.json's optString would give the string
        // "null" for it, so this checks that from leaves paidTime null.
        assertNull(Order.from(JSONObject().put("paid_time", JSONObject.NULL)).paidTime)
    }
}
