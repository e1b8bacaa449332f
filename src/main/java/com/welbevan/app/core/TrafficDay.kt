package com.welbevan.app.core

/** Usage for one day. */
data class TrafficDay(
    val date: String,
    val upBytes: Long,
    val downBytes: Long,
    val total: Long
)
