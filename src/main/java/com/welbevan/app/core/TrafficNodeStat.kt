package com.welbevan.app.core

/** Usage for one node. */
data class TrafficNodeStat(
    val nodeId: Int,
    val name: String,
    val flag: String,
    val bytes: Long,
    val duration: Int
)
