/*
 * Its callback passes here, possibly null, as the new note's folder, and returns the new id to
 * DictateRow after pushing the editor.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.Composable
import com.syvefen.readersnotes.App

/**
 * Dictate — creates a note in the current list and opens it for editing.
 */
@Composable
fun SideMiddle(app: App, here: String?, nav: Nav) {
    DictateRow {
        val id = app.store.create(folder = here)
        nav.push(Screen.Edit(id))
        id
    }
}
