package com.syvefen.readersnotes.data

/**
 * A note's place and sync state; its text is kept by [NotesStore]. folder is "" when in none;
 * remoteName, remoteFolder and etag are the server file it was last synced with.
 */
data class Note(
    val id: String,
    val folder: String = "",
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val remoteName: String? = null,
    val remoteFolder: String = "",
    val etag: String? = null,
    val modified: Long = System.currentTimeMillis(),
) {
    /** Books are the server's copies in the books folder. */
    val isBook: Boolean get() = folder == NotesStore.BOOKS
}
