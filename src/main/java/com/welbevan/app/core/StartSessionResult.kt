/*
 * Parses a session-start JSON response into one record: session fields are read from a nested
 * "session" object, tunnel settings from "tunnel", and remaining traffic and device limit from the
 * top level.
 */
package com.welbevan.app.core

import org.json.JSONObject

// --- Session ---------------------------------------------------------------
data class StartSessionResult(
    val sessionKey: String,
    val assignedIp: String,
    val startedAt: String,
    val expireAt: String,
    val tunnel: TunnelInfo,
    val trafficLeft: Long,
    val deviceLimit: Int
) {
    companion object {
        fun from(o: JSONObject): StartSessionResult {
            // A missing "session" object becomes an empty one, so its fields fall back to defaults
            // rather than throwing.
            val s = o.optJSONObject("session") ?: JSONObject()
            return StartSessionResult(
                sessionKey = s.optString("session_key"),
                assignedIp = s.optString("assigned_ip", "10.8.0.2"),
                startedAt = s.optString("started_at"),
                expireAt = s.optString("expire_at"),
                tunnel = TunnelInfo.from(o.optJSONObject("tunnel") ?: JSONObject()),
                trafficLeft = o.optLong("traffic_left"),
                deviceLimit = o.optInt("device_limit", 3)
            )
        }
    }
}
