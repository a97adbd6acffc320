/*
 * Immutable value describing one remote entry, as returned by Dav.list.
 */
package com.syvefen.readersnotes.sync

data class RemoteFile(
    val name: String,
    val etag: String?,
    val modified: Long,
    val isDir: Boolean
)
