/*
 * Wraps buildFoldersList as a function object a lazy list calls with its LazyListScope. It
 * forwards the folders, nav, the note list and the menu and creation states unchanged.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.NoteFolder

@Suppress("FunctionName")
internal class FoldersListLambda(
    private val folders: List<NoteFolder>,
    private val nav: Nav,
    private val all: State<List<Note>>,
    private val folderMenu: MutableState<String?>,
    private val creating: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) =
        buildFoldersList(folders, nav, all, folderMenu, creating, scope)
}
