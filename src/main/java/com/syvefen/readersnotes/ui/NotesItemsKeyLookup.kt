/*
 * Applies key to items[index]; an index outside the list throws IndexOutOfBoundsException.
 */
package com.syvefen.readersnotes.ui

import com.syvefen.readersnotes.data.Note

/** the list key of the note at a given index */
private class NotesItemsKeyLookup(
    private val key: (Note) -> Any,
    private val items: List<Note>,
) : ((Int) -> Any) {
    override fun invoke(index: Int): Any = key(items[index])
}
