package com.syvefen.readersnotes.data

/** The app's settings, one immutable value; [Prefs] keeps it. */
data class Settings(
    val server: String = "",
    val username: String = "",
    val password: String = "",
    val useFolders: Boolean = false,
    val syncOnOpen: Boolean = false,
    val theme: ThemeMode = ThemeMode.SYSTEM,
    val font: FontChoice = FontChoice.SERIF,
    val textSize: TextSize = TextSize.MEDIUM,
    val align: Align = Align.LEFT,
    val haptics: Boolean = true,
    /** "" is automatic. */
    val dictationLanguage: String = "",
    val highQuality: Boolean = false,
) {
    /** A server is set. */
    val configured: Boolean get() = server.isNotBlank()

    /** The server folder's address ending in "/", since Sync appends segments to it. */
    val folderUrl: String get() = server.trim().let { if (it.endsWith("/")) it else "$it/" }
}
