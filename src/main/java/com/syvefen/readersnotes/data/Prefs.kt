/*
 * Loads Settings from the "settings" SharedPreferences once, at construction, and publishes it as
 * a StateFlow. Screens collect settings, while every change goes through update. update applies
 * the caller's function to the current value, writes every field back, and only then publishes the
 * new value.
 */
package com.syvefen.readersnotes.data

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The settings, kept in SharedPreferences and published as a StateFlow. */
class Prefs(context: Context) {

    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    /**
     * read runs during construction, so prefs must be declared above this line; property
     * initialisers run in the order they are written.
     */
    private val state = MutableStateFlow(read())

    val settings: StateFlow<Settings> = state

    /** Stores the changed settings and publishes them. */
    fun update(change: (Settings) -> Settings) {
        // The lock makes read-change-publish one step, so two concurrent updates on this instance
        // cannot both start from the same old value and lose a change.
        synchronized(this) {
            val s = change(state.value)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background. Every field is written, not just the changed ones.
            prefs.edit()
                .putString("server", s.server)
                .putString("username", s.username)
                .putString("password", s.password)
                .putBoolean("useFolders", s.useFolders)
                .putBoolean("syncOnOpen", s.syncOnOpen)
                .putString("theme", s.theme.name)
                .putString("font", s.font.name)
                .putString("textSize", s.textSize.name)
                .putString("align", s.align.name)
                .putBoolean("haptics", s.haptics)
                .putString("dictationLanguage", s.dictationLanguage)
                .putBoolean("highQuality", s.highQuality)
                .apply()
            state.value = s
        }
    }

    /** Moves to the theme after the current one. */
    fun nextTheme() = update { it.copy(theme = Palettes.next(it.theme)) }

    private fun read(): Settings {
        val d = Settings()
        // The arguments follow the Settings constructor's order. A missing key falls back to the
        // matching default field, and a non-null default means getString returns it rather than
        // null.
        return Settings(
            prefs.getString("server", d.server)!!,
            prefs.getString("username", d.username)!!,
            prefs.getString("password", d.password)!!,
            prefs.getBoolean("useFolders", d.useFolders),
            prefs.getBoolean("syncOnOpen", d.syncOnOpen),
            pick("theme", d.theme),
            pick("font", d.font),
            pick("textSize", d.textSize),
            pick("align", d.align),
            prefs.getBoolean("haptics", d.haptics),
            prefs.getString("dictationLanguage", d.dictationLanguage)!!,
            prefs.getBoolean("highQuality", d.highQuality),
        )
    }

    /** A stored enum value; an unknown or missing name gives [default]. */
    private inline fun <reified E : Enum<E>> pick(key: String, default: E): E =
        prefs.getString(key, null)?.let { n -> enumValues<E>().firstOrNull { it.name == n } } ?: default
}
