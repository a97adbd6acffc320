/*
 * Maps a list index to the key of the note there.
 */
package com.syvefen.readersnotes.ui

import com.syvefen.readersnotes.data.Note

class NotesItemKey(private val key: (Note) -> Any, private val items: List<Note>) : Function1<Int, Any> {
	override fun invoke(index: Int) = key(items[index])
}
