/*
 * Carries remaining traffic and whether, and why, a connection should end.
 */
package com.welbevan.app.core

data class HeartbeatResult(
    val trafficLeft: Long,
    val shouldDisconnect: Boolean,
    val reason: String,
)
