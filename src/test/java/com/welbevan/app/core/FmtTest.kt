/*
 * Pins Fmt's output at the edges of its ranges. Negatives print as zero bytes, and units step at
 * 1024 with fewer decimals as the number grows. PB is the top unit, so 2^60 bytes prints as 1024
 * PB. Hours appear only from 3600 seconds, and a null or blank date prints a dash.
 */
package com.welbevan.app.core

import org.junit.Assert.assertEquals
import org.junit.Test

class FmtTest {
    @Test
    fun formatsAtTheirBoundaries() {
        assertEquals("0 B", Fmt.bytes(-1))
        assertEquals("0 B", Fmt.bytes(0))
        assertEquals("1023 B", Fmt.bytes(1023))
        assertEquals("1.00 KB", Fmt.bytes(1024))
        assertEquals("1.50 KB", Fmt.bytes(1536))
        assertEquals("10.0 KB", Fmt.bytes(10 * 1024))
        assertEquals("100 KB", Fmt.bytes(100 * 1024))
        assertEquals("1.00 PB", Fmt.bytes(1L shl 50))
        assertEquals("1024 PB", Fmt.bytes(1L shl 60))
        assertEquals("1.50 KB/s", Fmt.speed(1536))
        assertEquals("00:59", Fmt.duration(59))
        assertEquals("59:59", Fmt.duration(3599))
        assertEquals("1:00:00", Fmt.duration(3600))
        assertEquals("-", Fmt.dateTime(null))
        assertEquals("-", Fmt.dateTime(" "))
        assertEquals("2026-04-09 12:00", Fmt.dateTime("2026-04-09T12:00:00"))
        assertEquals("¥39.00", Fmt.money(39.0))
    }
}
