/*
 * Draws the notes home screen: a scrolling list of folder rows, the new note and dictation rows,
 * dictation and sync status lines, and any overlay menus or prompts that are open. The class owns
 * no state. Every flag and target lives in the State and MutableState holders passed to the
 * constructor. Taps only write those holders or call nav and app, and the next recomposition of
 * invoke reads them back to decide which overlay to draw. Overlays are drawn after the main Column
 * in a fixed order: main menu, folder menu, create, rename, delete, then search. Folder edits go
 * through app.store and are followed by app.sync().
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.NoteFolder
import com.syvefen.readersnotes.data.Palettes
import com.syvefen.readersnotes.data.Settings

/**
 * The caller supplies the data and holders on each composition; sorted and tags are plain values,
 * so they change only when the caller builds a new instance.
 */
internal class FoldersScreenContent(
    private val app: App,
    private val nav: Nav,
    private val allState: State<List<Note>>,
    private val sorted: List<NoteFolder>,
    private val tags: Int,
    private val live: DictateService.Live,
    private val settingsState: State<Settings>,
    private val menuState: MutableState<Boolean>,
    private val folderMenuState: MutableState<String?>,
    private val creatingState: MutableState<Boolean>,
    private val typo: ReaderTypography,
    private val statusState: State<String>,
    private val askingState: MutableState<Boolean>,
    private val renamingState: MutableState<String?>,
    private val deletingState: MutableState<String?>,
) {
    /**
     * Declared as an operator so a caller can draw the screen by calling the instance like a
     * function.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxSize()) {
            // The title's trailing action only raises menuState; the menu itself is drawn further
            // down.
            ScreenTitle(stringResource(R.string.app_title), null, "\u22ef", {
                menuState.value = true
            })
            // The list: All notes, the folders, Books when there are books, then New folder; Tags,
            // when there are tags, after them.
            LazyColumn(
                modifier = Modifier.weight(1.0f),
                contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)
            ) {
                FoldersListLambda(sorted, nav, allState, folderMenuState, creatingState)(this)
                if (tags > 0) {
                    item(key = "tags") { with(FoldersTagsItem(tags, nav)) { Content() } }
                }
            }
            Rule()
            // The side rows, placed as on the notes list: new note, then dictation.
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Bottom
            ) {
                Box(modifier = Modifier.weight(1.0f)) {
                    Side(end = false) { FoldersNewNoteItem(typo, nav, app).Content() }
                }
                Box(modifier = Modifier.width(IntrinsicSize.Max)) {
                    Side(start = false) { FoldersDictateItem(app, nav).Content() }
                }
            }
            // Shows the configured dictation language; tapping it opens Settings.
            DictateLanguage(settingsState.value.dictationLanguage) {
                nav.push(Screen.Settings)
            }
            // The live dictation message takes up to two lines and appears only while it is
            // non-empty.
            if (live.message.isNotEmpty()) {
                Small(live.message, Modifier.padding(horizontal = rowPadH).padding(bottom = 6.dp), maxLines = 2)
            }
            // When sync is not configured, not_synced replaces the status whatever it holds. When
            // it is configured and the status is empty, the line is hidden.
            if (statusState.value.isNotEmpty() || !settingsState.value.configured) {
                val message = if (settingsState.value.configured) statusState.value else stringResource(R.string.not_synced)
                Small(message, Modifier.padding(horizontal = rowPadH).padding(bottom = 10.dp).noRippleClickable {
                    // Tapping the sync status syncs when configured, otherwise opens the settings
                    if (settingsState.value.configured) {
                        app.sync()
                    } else {
                        nav.push(Screen.Settings)
                    }
                }, maxLines = 1)
            }
            // Pads by the navigation bar inset so the last line stays clear of the system bar.
            Box(modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        // Sync now is offered only when settings are configured; the theme and settings entries go
        // in the second list.
        if (menuState.value) {
            val menuItems = buildList {
                add(MenuItem(stringResource(R.string.new_note)) {
                    nav.push(Screen.Edit(app.store.create()))
                })
                add(MenuItem(stringResource(R.string.new_folder)) {
                    creatingState.value = true
                })
                add(MenuItem(stringResource(R.string.find)) {
                    askingState.value = true
                })
                add(MenuItem(stringResource(R.string.tags)) {
                    nav.push(Screen.Tags)
                })
                if (settingsState.value.configured) {
                    add(MenuItem(stringResource(R.string.sync_now)) {
                        app.sync()
                    })
                }
            }
            val onDismiss = {
                menuState.value = false
            }
            // The label names the theme that Palettes.next gives for the current theme, so the
            // entry shows where a tap would lead.
            val nextTheme = themeName(Palettes.next(settingsState.value.theme))
            TextMenu(null, menuItems, onDismiss, listOf(
                MenuItem(nextTheme) {
                    app.prefs.nextTheme()
                },
                MenuItem(stringResource(R.string.settings)) {
                    nav.push(Screen.Settings)
                }
            ))
        }
        // Copied into a local so the menu lambdas capture the folder name as it was at this
        // composition.
        val folderMenu = folderMenuState.value
        if (folderMenu != null) {
            val folderItems = listOf(
                MenuItem(stringResource(R.string.rename)) {
                    renamingState.value = folderMenu
                },
                MenuItem(stringResource(R.string.delete_folder)) {
                    deletingState.value = folderMenu
                }
            )
            // The folder menu is cleared only by its dismiss callback. Rename and delete just set
            // their own holders.
            TextMenu(folderMenu, folderItems, {
                folderMenuState.value = null
            })
        }
        if (creatingState.value) {
            TextPrompt(stringResource(R.string.new_folder_name), "", stringResource(R.string.action_ok), false, false, { name: String ->
                if (app.store.addFolder(name) != null) {
                    app.sync()
                }
                creatingState.value = false
            }, {
                creatingState.value = false
            })
        }
        val renameTarget = renamingState.value
        if (renameTarget != null) {
            // The prompt is prefilled with the current name. The rename is followed by a sync with
            // no check on its result.
            TextPrompt(stringResource(R.string.rename), renameTarget, stringResource(R.string.action_ok), false, false, { name: String ->
                app.store.renameFolder(renameTarget, name)
                renamingState.value = null
                app.sync()
            }, {
                renamingState.value = null
            })
        }
        val deleteTarget = deletingState.value
        if (deleteTarget != null) {
            // The title is formatted with the folder's name.
            val title = stringResource(R.string.delete_folder_q, deleteTarget)
            val deleteItems = listOf(
                MenuItem(stringResource(R.string.delete_folder_keep)) {
                    // Deleting is followed at once by a sync.
                    app.store.deleteFolder(deleteTarget)
                    app.sync()
                },
                MenuItem(stringResource(R.string.action_cancel)) {
                }
            )
            // deletingState is reset only here, so Cancel relies on this dismiss callback to close
            // the dialog.
            TextMenu(title, deleteItems, {
                deletingState.value = null
            })
        }
        // The title and hint use the same string. Submitting closes the prompt, then opens a
        // Folder screen with no folder name and the typed query.
        if (askingState.value) {
            val search = stringResource(R.string.find)
            val hint = stringResource(R.string.find)
            TextPrompt(search, "", hint, false, false, { query: String ->
                askingState.value = false
                nav.push(Screen.Folder(null, query))
            }, {
                askingState.value = false
            })
        }
    }
}
