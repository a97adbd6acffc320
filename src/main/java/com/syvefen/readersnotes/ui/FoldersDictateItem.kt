/*
 * Dictation row whose callback creates a note, opens its editor and returns the new id to
 * DictateRow.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.Composable
import com.syvefen.readersnotes.App

internal class FoldersDictateItem(private val app: App, private val nav: Nav) {
    @Composable
    fun Content() {
        DictateRow {
            val id = app.store.create()
            nav.push(Screen.Edit(id))
            id
        }
    }
}
