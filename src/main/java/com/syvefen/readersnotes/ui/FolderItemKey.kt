/*
 * Turns a per-folder key function into one that takes a list position, by looking up the folder at
 * that index in items.
 */
package com.syvefen.readersnotes.ui

import com.syvefen.readersnotes.data.NoteFolder

private class FolderItemKey(
    private val key: Function1<NoteFolder, Any>,
    private val items: List<NoteFolder>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
