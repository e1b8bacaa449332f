package com.welbevan.app.core

/** Traffic per day and per node, with totals and membership. */
data class TrafficStats(
    val days: List<TrafficDay>,
    val nodes: List<TrafficNodeStat>,
    val totalBytes: Long,
    val membership: Membership
)
