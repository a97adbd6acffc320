/*
 * Applies contentType to items[index]; the result may be null, and an out-of-range index throws.
 */
package com.syvefen.readersnotes.ui

import com.syvefen.readersnotes.data.Note

/** the content type of the note at a given index */
private class NotesItemsContentType(
    private val contentType: (Note) -> Any?,
    private val items: List<Note>,
) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
