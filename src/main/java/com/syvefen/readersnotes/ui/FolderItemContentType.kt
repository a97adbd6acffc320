/*
 * Maps a list position to the content type of the folder at that index in items.
 */
package com.syvefen.readersnotes.ui

import com.syvefen.readersnotes.data.NoteFolder

private class FolderItemContentType(
    private val contentType: Function1<NoteFolder, Any?>,
    private val items: List<NoteFolder>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
