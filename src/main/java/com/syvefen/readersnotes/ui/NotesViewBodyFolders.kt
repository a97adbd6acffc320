/*
 * Builds the folders screen's lazy list content: a fixed All Notes entry first, then one row per
 * folder, then a Books entry last when there are books.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.NoteFolder

/**
 * Lazy list keys must be unique, so folder names share one key space with the fixed keys all and
 * books behind an "f:" prefix.
 */
fun notesViewBodyFolders(
    folders: List<NoteFolder>,
    books: Int,
    nav: Nav,
    all: State<List<Note>>,
    menu: MutableState<String?>,
): LazyListScope.() -> Unit = {
    item(key = "all") { AllNotesFolderItem(nav, all) }
    items(folders.size, key = { "f:" + folders[it].name }) {
        with(FolderItemContent(folders, nav, all, menu)) { Content(it) }
    }
    if (books > 0) item(key = "books") { BooksFolderItem(books, nav) }
}
