/*
 * Renders a new-note title row in a notes list; a tap passes nav, app and the current folder,
 * here, which may be null, to newNote.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R

@Composable
fun SideStart(
    typography: ReaderTypography,
    nav: Nav,
    app: App,
    here: String?,
) {
    TextRow(stringResource(R.string.new_note), textSize = typography.title, onClick = { newNote(nav, app, here) })
}
