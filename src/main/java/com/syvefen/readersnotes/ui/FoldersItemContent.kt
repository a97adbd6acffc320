/*
 * Renders one folder row of a lazy list by casting the item at the index to a NoteFolder, counting
 * the notes in the shared note state, and passing both to FolderRow. The menu and open callbacks
 * are held in the composer's remembered slots. They are rebuilt only when the folder, or the
 * navigator for opening, changes.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.NoteFolder

/**
 * Lazy list item for the folders screen: one folder row with the number of its notes that are not deleted.
 */
class FoldersItemContent(
	private val items: List<*>,
	private val nav: Nav,
	private val all: State<List<Note>>,
	private val folderMenu: MutableState<String?>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val composer = currentComposer
		sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
		if (isTraceInProgress()) {
			traceEventStart(-632812321, -1, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
		}
		// Throws ClassCastException if the item at this index is not a NoteFolder.
		val f = items[index] as NoteFolder
		composer.startReplaceGroup(-485417312)
		// Reading all.value recomposes the row when notes change; three notes in folder A, one
		// deleted, gives 2.
		val count = all.value.count { !it.deleted && it.folder == f.name }
		composer.startReplaceGroup(-2093866100)
		val menuChanged = composer.changed(f)
		var menu = composer.rememberedValue()
		if (menuChanged || menu === Composer.Empty) {
			menu = folderMenuSelect(f, folderMenu)
			composer.updateRememberedValue(menu)
		}
		composer.endReplaceGroup()
		composer.startReplaceGroup(-2093865288)
		val openChanged = composer.changed(nav) or composer.changed(f)
		var open = composer.rememberedValue()
		if (openChanged || open === Composer.Empty) {
			open = FolderOpen(nav, f)
			composer.updateRememberedValue(open)
		}
		composer.endReplaceGroup()
		@Suppress("UNCHECKED_CAST")
		FolderRow(
			f.name, count, false, false, onMenu = menu as () -> Unit, onClick = open as () -> Unit
		)
		composer.endReplaceGroup()
		if (isTraceInProgress()) {
			traceEventEnd()
		}
	}
}
