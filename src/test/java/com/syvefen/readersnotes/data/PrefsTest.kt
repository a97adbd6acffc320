/*
 * Checks that Prefs publishes its Settings through settings.value and keeps them, so that a second
 * Prefs on the same context reads what the first changed. It covers both the theme cycle and a
 * general update.
 */
package com.syvefen.readersnotes.data

import android.app.Application
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrefsTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun nextThemeGoesThroughEveryThemeAndBack() {
        val prefs = Prefs(context)
        // One nextTheme per ThemeMode entry visits every mode and ends at SYSTEM. A full cycle
        // returns to its start, so the starting theme was SYSTEM too.
        val seen = ThemeMode.entries.map { prefs.nextTheme(); prefs.settings.value.theme }
        assertEquals(ThemeMode.entries.toSet(), seen.toSet())
        assertEquals(ThemeMode.SYSTEM, seen.last())
        prefs.nextTheme()
        // The next step follows Palettes.next and is read back by a fresh Prefs.
        assertEquals(Palettes.next(ThemeMode.SYSTEM), Prefs(context).settings.value.theme)
    }

    @Test
    fun updateIsKept() {
        // The server is kept as typed, with spaces. folderUrl trims it and adds the trailing
        // slash, and configured becomes true.
        Prefs(context).update { it.copy(server = " https://h.example/dav ", font = FontChoice.MONO, haptics = false) }
        val s = Prefs(context).settings.value
        assertTrue(s.configured)
        assertEquals("https://h.example/dav/", s.folderUrl)
        // The fields not set in the update keep their defaults.
        assertEquals(Settings(" https://h.example/dav ", font = FontChoice.MONO, haptics = false), s)
    }
}
