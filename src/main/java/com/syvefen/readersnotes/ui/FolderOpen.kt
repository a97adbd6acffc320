/*
 * Click handler that pushes a Folder screen for folder.name onto nav.
 */
package com.syvefen.readersnotes.ui

import com.syvefen.readersnotes.data.NoteFolder

@Suppress("FunctionName")
internal class FolderOpen(
    private val nav: Nav,
    private val folder: NoteFolder,
) : () -> Unit {
    override fun invoke() { nav.push(Screen.Folder(folder.name)) }
}
