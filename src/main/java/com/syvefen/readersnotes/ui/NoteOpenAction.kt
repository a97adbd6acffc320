/*
 * Click handler that pushes the note's edit screen onto navigation.
 */
package com.syvefen.readersnotes.ui

import com.syvefen.readersnotes.data.Note

internal class NoteOpenAction(
	private val nav: Nav,
	private val note: Note,
) : Function0<Unit> {
	override fun invoke() {
		nav.push(Screen.Edit(note.id))
	}
}
