/*
 * Renders the bold All Notes row, which counts every note not marked deleted and pushes
 * Screen.Folder(null) when tapped.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Note

@Composable
fun LazyItemScope.AllNotesFolderItem(nav: Nav, all: State<List<Note>>) {
    // The count is taken again from all.value on every recomposition.
    FolderRow(
        stringResource(R.string.all_notes),
        all.value.count { !it.deleted },
        bold = true
    ) { nav.push(Screen.Folder(null)) }
}
