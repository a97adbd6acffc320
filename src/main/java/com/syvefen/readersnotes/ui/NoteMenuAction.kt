/*
 * Click handler that opens a note's menu by storing that note's id.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.MutableState

import com.syvefen.readersnotes.data.Note

internal class NoteMenuAction(
	private val note: Note,
	private val noteMenu: MutableState<String>,
) : Function0<Unit> {
	override fun invoke() {
		noteMenu.value = note.id
	}
}
