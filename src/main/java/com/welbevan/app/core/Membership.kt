/*
 * Parses a membership and traffic summary from JSON, and offers an empty() value for a default
 * free tier.
 */
package com.welbevan.app.core

import org.json.JSONObject

data class Membership(
    val active: Boolean,
    val level: String,
    val expireTime: String?,
    val remainDays: Int,
    val trafficTotal: Long,
    val trafficUsed: Long,
    val trafficLeft: Long,
    val trafficPercent: Double,
    val deviceLimit: Int,
) {
    /**
     * Maps the 0–100 trafficPercent to a clamped 0–1 fraction; e.g. 42.5 gives 0.425, 130 gives 1.
     */
    val usedPercent: Float get() = (trafficPercent / 100.0).toFloat().coerceIn(0f, 1f)

    companion object {
        fun from(o: JSONObject) = Membership(
            active = o.optBoolean("active"),
            level = o.optString("level", "免费用户"),
            expireTime = o.optString("expire_time").takeIf { it.isNotBlank() && !o.isNull("expire_time") },
            remainDays = o.optInt("remain_days"),
            trafficTotal = o.optLong("traffic_total"),
            trafficUsed = o.optLong("traffic_used"),
            trafficLeft = o.optLong("traffic_left"),
            trafficPercent = o.optDouble("traffic_percent", 0.0),
            deviceLimit = o.optInt("device_limit", 3),
        )

        // Unlike the parser's default limit of 3, the empty value allows one device.
        fun empty() = Membership(false, "免费用户", null, 0, 0, 0, 0, 0.0, 1)
    }
}
