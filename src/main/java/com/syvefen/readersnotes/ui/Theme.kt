/*
 * The app's look: the colour set of the chosen theme, the type from the font, size and alignment
 * settings, and the haptics switch, handed to the screens as composition locals.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Align
import com.syvefen.readersnotes.data.FontChoice
import com.syvefen.readersnotes.data.Palettes
import com.syvefen.readersnotes.data.Settings
import com.syvefen.readersnotes.data.TextSize
import com.syvefen.readersnotes.data.ThemeMode

/** A theme's colours; [tiles] draws rows as filled cards instead of hairline-separated text. */
data class ReaderColors(
    val bg: Color,
    val fg: Color,
    val dim: Color,
    val rule: Color,
    val tile: Color,
    val press: Color,
    val accent: Color,
    val onAccent: Color,
    val tiles: Boolean,
    val isDark: Boolean,
)

/**
 * Text sizes, font family, weight and alignment, all derived from Settings by typography.
 */
data class ReaderTypography(
    val tile: TextUnit,
    val small: TextUnit,
    val title: TextUnit,
    val weight: FontWeight,
    val family: FontFamily,
    val textAlign: TextAlign,
)

/**
 * A ReaderTheme above supplies the real value; this default is a light palette with the second
 * argument false. A static local recomposes everything under its provider when its value changes.
 */
val LocalColors = staticCompositionLocalOf { Palettes.colors(ThemeMode.LIGHT, false) }
/**
 * The default built from a fresh Settings().
 */
val LocalTypo = staticCompositionLocalOf { typography(Settings()) }
/**
 * Haptics are on when no ReaderTheme provides a value.
 */
val LocalHaptics = staticCompositionLocalOf { true }

/**
 * Scales three base sizes by the text size setting. For LARGE, tile = 17 × 1.18 = 20.06 sp, small
 * = 15.34 sp and title = 24.78 sp. For SMALL, tile = 17 × 0.88 = 14.96 sp. Only Align.CENTER
 * centres the text; any other Align value gives Start.
 */
fun typography(s: Settings): ReaderTypography {
    // This `when` has no else branch. A new TextSize, FontChoice or ThemeMode value will not
    // compile until it is given a case here or in themeName.
    val scale = when (s.textSize) {
        TextSize.SMALL -> 0.88f
        TextSize.MEDIUM -> 1f
        TextSize.LARGE -> 1.18f
    }
    return ReaderTypography(
        tile = (17 * scale).sp,
        small = (13 * scale).sp,
        title = (21 * scale).sp,
        weight = FontWeight.Normal,
        family = when (s.font) {
            FontChoice.SERIF -> FontFamily.Serif
            FontChoice.SANS -> FontFamily.SansSerif
            FontChoice.MONO -> FontFamily.Monospace
        },
        textAlign = if (s.align == Align.CENTER) TextAlign.Center else TextAlign.Start,
    )
}

/**
 * Supplies the colours, typography and haptics flag to everything in content.
 */
@Composable
fun ReaderTheme(settings: Settings, content: @Composable () -> Unit) {
    // The palette depends on the system dark setting, which is read on each composition, so
    // switching the system theme swaps the colours. typography is rebuilt on each recomposition
    // and is not remembered.
    CompositionLocalProvider(
        LocalColors provides Palettes.colors(settings.theme, isSystemInDarkTheme()),
        LocalTypo provides typography(settings),
        LocalHaptics provides settings.haptics,
        content = content,
    )
}

/**
 * Gives the on-screen name of each theme mode from string resources, so the names follow the
 * device language.
 */
@Composable
fun themeName(mode: ThemeMode): String = stringResource(
    when (mode) {
        ThemeMode.DARK -> R.string.theme_dark
        ThemeMode.LIGHT -> R.string.theme_light
        ThemeMode.SYSTEM -> R.string.theme_system
        ThemeMode.LAVANDE -> R.string.theme_lavande
        ThemeMode.SAUGE -> R.string.theme_sauge
        ThemeMode.NORDIQUE -> R.string.theme_nordique
        ThemeMode.TERRACOTTA -> R.string.theme_terracotta
        ThemeMode.COQUETTE -> R.string.theme_coquette
        ThemeMode.MILITANTE -> R.string.theme_militante
        ThemeMode.TORRIDE -> R.string.theme_torride
        ThemeMode.NATURE -> R.string.theme_nature
    }
)
