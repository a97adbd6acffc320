/*
 * Shows one small padded text row in a lazy list, choosing its message from the search query.
 * Reading query.value ties the row to query edits, so typing switches the message.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.syvefen.readersnotes.R

/**
 * Placeholder item shown when the notes list is empty or the search found nothing.
 */
internal class NotesEmptyContent(
	private val query: MutableState<String>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope) {
		val composer = currentComposer
		if (isTraceInProgress()) {
			traceEventStart(-1204355616, -1, -1, "com.syvefen.readersnotes.ui.NotesScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (Screens.kt:130)")
		}
		val res: Int
		// A whitespace-only query counts as blank, so it still shows R.string.empty rather than
		// R.string.nothing_found.
		if (query.value.isBlank()) {
			// Each branch opens its own replace group, and the one endReplaceGroup after
			// stringResource closes whichever was opened.
			composer.startReplaceGroup(-40589425)
			res = R.string.empty
		} else {
			composer.startReplaceGroup(-40588265)
			res = R.string.nothing_found
		}
		val text = stringResource(res)
		composer.endReplaceGroup()
		Small(text, Modifier.padding(horizontal = rowPadH, vertical = rowPadV))
		if (isTraceInProgress()) {
			traceEventEnd()
		}
	}
}
