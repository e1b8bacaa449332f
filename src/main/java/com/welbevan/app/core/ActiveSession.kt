package com.welbevan.app.core

/** One open session of the account, as Repo.activeSessions reads it. */
data class ActiveSession(
    val sessionKey: String,
    val assignedIp: String,
    val nodeName: String,
    val flag: String,
    val upBytes: Long,
    val downBytes: Long,
    val startedAt: String
)
