/*
 * Renders a new-note title row in the folders list; a tap first creates a note in the store, then
 * pushes the edit screen for the returned id.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R

internal class FoldersNewNoteItem(
    private val typography: ReaderTypography,
    private val nav: Nav,
    private val app: App,
) {
    @Composable
    fun Content() {
        TextRow(stringResource(R.string.new_note), textSize = typography.title) {
            nav.push(Screen.Edit(app.store.create()))
        }
    }
}
