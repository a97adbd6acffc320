package com.syvefen.readersnotes.data

/** A folder of notes; onServer once it exists on the sync server. */
data class NoteFolder(val name: String, val onServer: Boolean = false)
