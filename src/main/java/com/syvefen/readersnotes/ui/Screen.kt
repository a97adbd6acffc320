package com.syvefen.readersnotes.ui

/** The entries Nav stacks; MainActivity draws the current one. */
sealed class Screen {
    data object Notes : Screen()
    /** A folder's notes (null: all notes), narrowed by a search when [query] is not blank. */
    data class Folder(val name: String?, val query: String = "") : Screen()
    data class Tagged(val tags: List<String>) : Screen()
    data class Edit(val id: String) : Screen()
    /** A drawing: over [picture] of note [noteId], into that note, or a new note in [folder]. */
    data class Draw(val noteId: String? = null, val picture: String? = null, val folder: String? = null) : Screen()
    data object Settings : Screen()
    data object Tags : Screen()
}
