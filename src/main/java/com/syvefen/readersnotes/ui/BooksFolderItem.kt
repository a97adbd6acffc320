/*
 * Renders the Books folder row with the count passed in. A tap pushes a folder screen for the
 * fixed name Reader's Books.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.NotesStore

@Composable
fun LazyItemScope.BooksFolderItem(books: Int, nav: Nav) {
    FolderRow(stringResource(R.string.books), books) {
        nav.push(Screen.Folder(NotesStore.BOOKS))
    }
}
