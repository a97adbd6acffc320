/*
 * Draws the folder at an index as a row; its menu stores the folder name in folderMenu,
 * and a tap opens that folder's notes.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.NoteFolder

internal class FolderItemContent(
    private val items: List<NoteFolder>,
    private val nav: Nav,
    private val all: State<List<Note>>,
    private val folderMenu: MutableState<String?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val folder = items[index]
        FolderRow(
            name = folder.name,
            count = all.value.count { !it.deleted && it.folder == folder.name },
            onMenu = folderMenuSelect(folder, folderMenu),
            onClick = FolderOpen(nav, folder),
        )
    }
}
