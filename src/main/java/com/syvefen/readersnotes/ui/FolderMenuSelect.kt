/*
 * Returns a handler that stores the folder's name, not its id, in the shared menu state.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.MutableState
import com.syvefen.readersnotes.data.NoteFolder

fun folderMenuSelect(f: NoteFolder, menu: MutableState<String?>): () -> Unit = { menu.value = f.name }
