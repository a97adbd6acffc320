/*
 * Draws the notes list screen: a title bar, a lazy list of notes, a footer with side controls, the
 * dictation language, the live dictation message and the sync status, plus overlay menus and
 * dialogs. Every piece of state comes from the caller. The class reads hoisted MutableState flags
 * (menu, noteMenu, asking, narrowing, tagging, moving, query) and writes them from callbacks.
 * Setting a flag makes its overlay appear on the next recomposition, and the dismiss callback
 * clears the flag to hide it again. Screen changes go through nav, and data changes go through
 * app.store followed by app.sync.
 */
package com.syvefen.readersnotes.ui

import android.content.Context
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.Palettes
import com.syvefen.readersnotes.data.Pictures
import com.syvefen.readersnotes.data.Settings
import com.syvefen.readersnotes.data.Tags

/**
 * Bundles the screen's inputs so invoke can be called like a composable. It owns no state: each
 * MutableState belongs to the caller and is only read or written here.
 */
@Suppress("LongParameterList")
internal class NotesScreenContent(
    private val app: App,
    private val nav: Nav,
    private val pdf: PdfExporter,
    private val narrower: List<String>,
    private val tags: List<String>,
    private val inFolders: Boolean,
    private val folder: String?,
    private val books: Boolean,
    private val initialQuery: String,
    private val notes: List<Note>,
    private val context: Context,
    private val typo: ReaderTypography,
    private val settings: State<Settings>,
    private val live: DictateService.Live,
    private val query: MutableState<String>,
    private val menu: MutableState<Boolean>,
    private val noteMenu: MutableState<String?>,
    private val here: String,
    private val status: State<String>,
    private val asking: MutableState<Boolean>,
    private val narrowing: MutableState<Boolean>,
    private val tagging: MutableState<String?>,
    private val moving: MutableState<String?>
) {
    @Suppress("LongMethod")
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxSize()) {
            // Branches are checked in order, so a tag view wins even inside folders. For example,
            // tags ["a"] gives the tag label, a non-folder mode gives the app title, a null folder
            // gives "all notes", and a folder outside books mode gives the folder name itself.
            val title =
                when {
                    tags.isNotEmpty() -> Tags.label(tags)
                    !inFolders -> stringResource(R.string.app_title)
                    folder == null -> stringResource(R.string.all_notes)
                    !books -> folder

                    else -> stringResource(R.string.books)
                }
            // A non-blank search replaces the title with the quoted query, so typing milk shows
            // “milk”.
            ScreenTitle(
                if (query.value.isNotBlank()) "“" + query.value + "”" else title,
                onBack =
                    if (inFolders) {
                        // The lambda is keyed on initialQuery and nav and reads query.value only
                        // when tapped, so it always sees the current text. If the screen opened
                        // with a query already set, back leaves the screen instead of clearing
                        // that query.
                        remember(initialQuery, nav) {
                            {
                                // A search typed on this screen is cleared first; otherwise leave the screen.
                                if (query.value.isNotBlank() && initialQuery.isBlank()) query.value = "" else nav.pop()
                            }
                        }
                    } else {
                        // Outside folder mode a back control exists only while a search is shown.
                        // Passing null removes it.
                        if (query.value.isNotBlank()) remember { { query.value = "" } } else null
                    },
                secondary = "⋯",
                onSecondary = remember { { menu.value = true } }
            )
            // weight(1f) lets the list fill the leftover height, which keeps the footer pinned
            // below it.
            LazyColumn(contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp), modifier = Modifier.weight(1f)) {
                if (notes.isEmpty()) {
                    item {
                        ListEmpty(query)
                    }
                }
                // Items are keyed by note id so row state follows its note when the list changes.
                // Ids must be unique, because LazyColumn rejects duplicate keys.
                items(notes.size, key = { notes[it].id }) {
                    NoteRow(
                        notes[it],
                        context,
                        app,
                        nav,
                        noteMenu,
                        typo,
                        inFolders,
                        folder,
                        settings
                    )
                }
            }
            Rule()
            if (!books) {
                // The start area takes the spare width, the middle is as wide as its content
                // needs, and the end is a fixed 50dp. All three are aligned on their bottom edges.
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                    Box(Modifier.weight(1f)) {
                        Side(end = false) { SideStart(typo, nav, app, here) }
                    }
                    Box(Modifier.width(IntrinsicSize.Max)) {
                        Side(false, false) { SideMiddle(app, here, nav) }
                    }
                    Box(Modifier.width(50.dp)) {
                        Side(false) { SideEnd(nav, here, typo) }
                    }
                }
            }
            // The dictation language line opens Settings when tapped. Like the side controls, it
            // is left out in books mode.
            if (!books) {
                DictateLanguage(settings.value.dictationLanguage) { nav.push(Screen.Settings) }
            }
            // The live dictation message is allowed up to two lines.
            if (live.message.isNotEmpty()) {
                Small(
                    live.message,
                    Modifier.padding(horizontal = rowPadH).padding(bottom = 6.dp),
                    maxLines = 2
                )
            }
            // This line shows either the status text or, when sync is not configured, a "not
            // synced" hint. Tapping it syncs in the first case and opens Settings in the second.
            if (status.value.isNotEmpty() || !settings.value.configured) {
                Small(
                    if (settings.value.configured) status.value else stringResource(R.string.not_synced),
                    Modifier
                        .padding(horizontal = rowPadH)
                        .padding(bottom = 10.dp)
                        .noRippleClickable {
                            if (settings.value.configured) app.sync() else nav.push(Screen.Settings)
                        },
                    maxLines = 1
                )
            }
            // An empty box takes the navigation bar inset so the content above is not drawn under
            // the system bar.
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        if (menu.value) {
            TextMenu(
                null,
                buildList {
                    // Creating notes and drawings is offered only outside books mode. A new
                    // drawing is placed in the current location, here.
                    if (!books) {
                        add(MenuItem(stringResource(R.string.new_note), null) { newNote(nav, app, here) })
                        add(MenuItem(stringResource(R.string.new_drawing), null) {
                            nav.push(
                                Screen.Draw(
                                    folder = here
                                )
                            )
                        })
                    }
                    add(
                        MenuItem(
                            stringResource(R.string.find),
                            null
                        ) { asking.value = true })
                    // The Tags screen is offered only from an untagged view. Inside a tag view,
                    // narrowing appears only when there are narrower tags to offer.
                    if (tags.isEmpty()) {
                        add(
                            MenuItem(
                                stringResource(R.string.tags),
                                null
                            ) { nav.push(Screen.Tags) })
                    } else if (narrower.isNotEmpty()) {
                        add(
                            MenuItem(
                                stringResource(R.string.narrow_tag),
                                null
                            ) { narrowing.value = true })
                    }
                    if (settings.value.configured) {
                        add(
                            MenuItem(
                                stringResource(R.string.sync_now),
                                null
                            ) { app.sync() })
                    }
                },
                { menu.value = false },
                footer =
                    listOf(
                        MenuItem(
                            themeName(Palettes.next(settings.value.theme)),
                            null,
                            {
                                // The footer label names the theme this tap switches to,
                                // Palettes.next of the current one, rather than the active theme.
                                app.prefs.nextTheme()
                            }
                        ),
                        MenuItem(stringResource(R.string.settings), null) { nav.push(Screen.Settings) }
                    )
            )
        }
        // The id is read once so every callback below acts on the same note, even if noteMenu
        // changes later.
        val target = noteMenu.value
        if (target != null) {
            // get may give null. Then the book check below fails and the full set of tag, move and
            // delete actions is shown.
            val note = app.store.get(target)
            TextMenu(
                Pictures.titleOr(context, app.store.text(target)),
                buildList {
                    // Links found in the note text are listed first, ahead of the fixed actions.
                    addAll(linkItems(context, app.store.text(target)))
                    add(
                        MenuItem(
                            stringResource(R.string.share),
                            null
                        ) { share(context, app, app.store.text(target)) })
                    add(
                        MenuItem(
                            stringResource(R.string.export_pdf),
                            null
                        ) { pdf.start(target) })
                    if (!(note != null && note.isBook)) {
                        add(
                            MenuItem(
                                stringResource(R.string.tag_menu),
                                null
                            ) { tagging.value = target })
                        if (settings.value.useFolders) {
                            add(
                                MenuItem(
                                    stringResource(R.string.move_to_folder),
                                    null
                                ) { moving.value = target })
                        }
                        add(
                            MenuItem(
                                stringResource(R.string.delete),
                                null
                            ) {
                                // The note is deleted locally first, then a sync pushes the
                                // deletion.
                                app.store.delete(
                                    target
                                )
                                app.sync()
                            })
                    }
                },
                { noteMenu.value = null }
            )
        }
        // The move menu stays open while an id is set, and its dismiss callback clears the id.
        moving.value?.let { id -> MoveMenu(app, id) { moving.value = null } }
        // The PDF sheet is composed on every pass so it can react after pdf.start is called from
        // the note menu.
        pdf.Sheet()
        // Each tag change is saved right away through store.save. A sync runs only once the picker
        // closes, and only when sync is configured.
        tagging.value?.let { id ->
            val current = app.store.text(id)
            TagPicker(
                app,
                current,
                { app.store.save(id, it) },
                {
                    tagging.value = null
                    if (settings.value.configured) app.sync()
                }
            )
        }
        // Each narrower tag extends the current path; picking b under ["a"] pushes Tagged(["a",
        // "b"]).
        if (narrowing.value) {
            TextMenu(
                stringResource(R.string.narrow_tag),
                narrower.map { tag ->
                    MenuItem("#" + tag, null, { nav.push(Screen.Tagged(tags + tag)) })
                },
                { narrowing.value = false }
            )
        }
        // The find prompt is prefilled with the current query. Confirming replaces the query and
        // closes the prompt, and cancelling leaves the query unchanged.
        if (asking.value) {
            TextPrompt(
                stringResource(R.string.find),
                query.value,
                stringResource(R.string.find),
                onDone = { query.value = it
                    asking.value = false },
                onCancel = { asking.value = false }
            )
        }
    }
}
