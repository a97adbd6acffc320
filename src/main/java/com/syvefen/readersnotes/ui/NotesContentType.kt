/*
 * Adapts a per-note content-type function to the index-based lookup lazy lists call.
 */
package com.syvefen.readersnotes.ui

import com.syvefen.readersnotes.data.Note

class NotesContentType(
	private val contentType: (Note) -> Any?,
	private val items: List<Note>,
) : (Int) -> Any? {
	override fun invoke(index: Int): Any? {
		return contentType(items[index])
	}
}
