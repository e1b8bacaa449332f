/*
 * Formats byte counts, speeds, durations, timestamps and prices as display text with fixed US
 * number formatting.
 */
package com.welbevan.app.core

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object Fmt {
    fun bytes(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB")
        var v = bytes.toDouble()
        var i = 0
        // Divides by 1024 until under 1024 or at PB; e.g. 1536 becomes 1.5 at KB.
        while (v >= 1024 && i < units.size - 1) { v /= 1024; i++ }
        // Decimals shrink as the value grows: 1.5 KB prints 1.50 KB, 15 KB prints 15.0 KB, 150 KB
        // prints 150 KB.
        return if (v >= 100) String.format(Locale.US, "%.0f %s", v, units[i])
        else String.format(Locale.US, "%.${if (v >= 10) 1 else 2}f %s", v, units[i])
    }

    fun speed(bytesPerSecond: Long): String = "${bytes(bytesPerSecond)}/s"

    fun duration(seconds: Long): String {
        val h = seconds / 3600
        val m = (seconds % 3600) / 60
        val s = seconds % 60
        // Hours appear only when nonzero: 3725 seconds gives 1:02:05, 125 gives 02:05.
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
               else String.format(Locale.US, "%02d:%02d", m, s)
    }

    /** “2026-04-09T12:00:00” -> “2026-04-09 12:00” */
    fun dateTime(raw: String?): String {
        if (raw.isNullOrBlank()) return "-"
        return raw.replace("T", " ").take(16)
    }

    fun money(value: Double): String = String.format(Locale.US, "¥%.2f", value)

    fun todayLabel(): String =
        SimpleDateFormat("MM月dd日", Locale.CHINA).format(Date())
}
