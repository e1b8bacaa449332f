/*
 * The app's one dark palette: backgrounds, panels, lines and text, then the accent colours.
 * blue, cyan and purple are also res/values/colors.xml's brand colours.
 */
package com.welbevan.app.ui.theme

import androidx.compose.ui.graphics.Color

object CvColors {
    val bg = Color(0xFF0B1526)
    val bg2 = Color(0xFF0E1A30)
    val panel = Color(0xFF13223A)
    val panel2 = Color(0xFF1B2C47)
    val line = Color(0x2494B1DC)
    val text = Color(0xFFE6EDF7)
    val muted = Color(0xFF8A9BB5)
    val blue = Color(0xFF3B82F6)
    val purple = Color(0xFF8B5CF6)
    val cyan = Color(0xFF22D3EE)
    val amber = Color(0xFFF59E0B)
    val red = Color(0xFFEF4444)
    val green = Color(0xFF22C55E)
}
