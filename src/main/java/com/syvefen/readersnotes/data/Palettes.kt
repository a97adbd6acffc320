/*
 * Maps each ThemeMode to a ReaderColors set. colors holds each theme's raw ARGB values and passes
 * them to one of two builders, plain or tiled, which derive the remaining fields from those few
 * values. next steps through the modes in order, and Prefs.nextTheme uses it to advance the stored
 * theme.
 */
package com.syvefen.readersnotes.data

import androidx.compose.ui.graphics.Color
import com.syvefen.readersnotes.ui.ReaderColors

/**
 * A colour set for each theme. Dark and light are plain (hairlines, no fills); the named themes
 * are tiled (filled cards on a tinted page). System follows the device's dark mode.
 */
object Palettes {

    /** The theme after [mode], in declaration order, wrapping round. */
    fun next(mode: ThemeMode): ThemeMode = ThemeMode.entries[(mode.ordinal + 1) % ThemeMode.entries.size]

    /**
     * SYSTEM calls this once more with DARK or LIGHT, so the recursion is always one level deep;
     * every other mode returns a fixed set.
     */
    fun colors(mode: ThemeMode, systemDark: Boolean): ReaderColors = when (mode) {
        ThemeMode.SYSTEM -> colors(if (systemDark) ThemeMode.DARK else ThemeMode.LIGHT, systemDark)
        ThemeMode.DARK -> plain(0xFF121212, 0xFFE8E6E3, 0xFF9A9792, 0xFF3A3936, 0xFFD7C9A7, true)
        ThemeMode.LIGHT -> plain(0xFFFBFAF7, 0xFF1C1B1A, 0xFF6F6C67, 0xFFD9D6D0, 0xFF2F4858, false)
        ThemeMode.LAVANDE -> tiled(0xFFEDE8F5, 0xFFFFFFFF, 0xFFD9CFEA, 0xFF2A2238, 0xFF6B5B8C, false)
        ThemeMode.SAUGE -> tiled(0xFFE6ECE4, 0xFFF8FAF6, 0xFFCCD9C8, 0xFF1F2A1E, 0xFF5B7553, false)
        ThemeMode.NORDIQUE -> tiled(0xFF1E2630, 0xFF2A3440, 0xFF3B4856, 0xFFE4EAF0, 0xFF88B3D6, true)
        ThemeMode.TERRACOTTA -> tiled(0xFFF3E4DA, 0xFFFFF8F3, 0xFFE6CBB9, 0xFF3A2218, 0xFFB4552F, false)
        ThemeMode.COQUETTE -> tiled(0xFFF8E6EC, 0xFFFFF7F9, 0xFFEDCCD7, 0xFF3B1F28, 0xFFC2527A, false)
        ThemeMode.MILITANTE -> tiled(0xFF1A1A1A, 0xFF2B2B2B, 0xFF404040, 0xFFF2F2F2, 0xFFE53935, true)
        ThemeMode.TORRIDE -> tiled(0xFF2A0F12, 0xFF3D171B, 0xFF552328, 0xFFFBE9E7, 0xFFFF7043, true)
        ThemeMode.NATURE -> tiled(0xFF14221A, 0xFF1F3326, 0xFF2C4535, 0xFFE6F0E8, 0xFF9CCC65, true)
    }

    /**
     * A plain set has no separate card colour: tile is the page colour, press reuses the rule
     * colour, dim is given outright, and text on the accent takes the page colour.
     */
    private fun plain(bg: Long, fg: Long, dim: Long, rule: Long, accent: Long, dark: Boolean) = ReaderColors(
        bg = Color(bg), fg = Color(fg), dim = Color(dim), rule = Color(rule), tile = Color(bg), press = Color(rule),
        accent = Color(accent), onAccent = Color(bg), tiles = false, isDark = dark,
    )

    /**
     * A tiled set derives dim from the text colour at 62% alpha and uses the pressed-tile colour
     * for rules; text on the accent is the page colour in dark themes and white in light ones.
     */
    private fun tiled(bg: Long, tile: Long, press: Long, fg: Long, accent: Long, dark: Boolean) = ReaderColors(
        bg = Color(bg), fg = Color(fg), dim = Color(fg).copy(alpha = 0.62f), rule = Color(press), tile = Color(tile),
        press = Color(press), accent = Color(accent), onAccent = if (dark) Color(bg) else Color(0xFFFFFFFF), tiles = true,
        isDark = dark,
    )
}
