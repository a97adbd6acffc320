/*
 * The folders home (settings.useFolders): the state FoldersScreenContent draws, its list and the
 * folder row every entry of that list uses.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.NoteFolder

@Composable
fun FoldersScreen(nav: Nav, app: App) {
    val all = app.store.notes.collectAsState()
    val settings = app.prefs.settings.collectAsState()
    val status = app.status.collectAsState()
    val menu = remember { mutableStateOf(false) }
    val folderMenu = remember { mutableStateOf<String?>(null) }
    val creating = remember { mutableStateOf(false) }
    val asking = remember { mutableStateOf(false) }
    val renaming = remember { mutableStateOf<String?>(null) }
    val deleting = remember { mutableStateOf<String?>(null) }
    // A folder edit may change no note, so the folders are read again when its prompt closes, and
    // after a sync, which may bring folders from the server.
    val sorted = remember(all.value, creating.value, renaming.value, deleting.value, status.value) {
        app.store.folders().sortedBy { it.name.lowercase() }
    }
    val tags = remember(all.value) { liveTags(app).size }
    DictateWhenWanted(nav, app, null)
    Page {
        FoldersScreenContent(
            app, nav, all, sorted, tags, DictateService.Live, settings, menu, folderMenu, creating,
            LocalTypo.current, status, asking, renaming, deleting,
        )()
    }
}

/** All notes, the folders and Books when there are books, then the New folder row. */
fun buildFoldersList(
    folders: List<NoteFolder>,
    nav: Nav,
    all: State<List<Note>>,
    folderMenu: MutableState<String?>,
    creating: MutableState<Boolean>,
    scope: LazyListScope,
) {
    notesViewBodyFolders(folders, all.value.count { !it.deleted && it.isBook }, nav, all, folderMenu)(scope)
    scope.item(key = "+") { NewFolderItem(creating) }
}

/**
 * A row of the folders home: [name] and its [count] of notes (none for an action row), [bold] for
 * All notes, [dim] for an action, [ruleAbove] to set it apart; a long press calls [onMenu].
 */
@Composable
fun FolderRow(
    name: String,
    count: Int?,
    bold: Boolean = false,
    dim: Boolean = false,
    ruleAbove: Boolean = false,
    onMenu: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    val c = LocalColors.current
    val typo = LocalTypo.current
    if (ruleAbove) Rule(Modifier.padding(vertical = 6.dp))
    Row(
        Modifier
            .fillMaxWidth()
            .tileCard()
            .pressable(onClick = onClick, onLongPress = onMenu ?: {})
            .padding(horizontal = tilePadH(), vertical = rowPadV * 0.7f),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CompositionLocalProvider(LocalTypo provides if (bold) typo.copy(weight = FontWeight.Bold) else typo) {
            T(name, Modifier.weight(1f), size = typo.title, color = if (dim) c.dim else c.fg, maxLines = 1)
        }
        count?.let { T(it.toString(), size = typo.title, color = c.dim, maxLines = 1) }
    }
}
