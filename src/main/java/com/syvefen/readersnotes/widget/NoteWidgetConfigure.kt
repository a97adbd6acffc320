/*
 * Lets the user choose which note a home-screen note widget shows, acting as that widget's
 * configuration screen. onCreate reads the widget id from the launching intent and records a
 * cancelled result before showing anything. It then draws a Compose list: a "new note" row
 * followed by the notes from the store's live(), themed by the app settings. Picking a row hands
 * the note id to NoteWidget to bind and redraw, switches the result to RESULT_OK, and closes the
 * screen. The settings and notes flows from App drive the theme and the list, so the screen
 * recomposes whenever either one emits.
 */
package com.syvefen.readersnotes.widget

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.ui.Page
import com.syvefen.readersnotes.ui.ReaderTheme
import com.syvefen.readersnotes.ui.ScreenTitle
import com.syvefen.readersnotes.ui.Small
import com.syvefen.readersnotes.ui.T
import com.syvefen.readersnotes.ui.TextRow
import com.syvefen.readersnotes.ui.LocalColors
import com.syvefen.readersnotes.ui.LocalTypo
import com.syvefen.readersnotes.ui.noRippleClickable
import com.syvefen.readersnotes.ui.rowPadH
import com.syvefen.readersnotes.ui.rowPadV
import com.syvefen.readersnotes.ui.whenLabel

class NoteWidgetConfigure : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val id = intent?.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID
        ) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // The result is set to cancelled first, so any exit before a pick reports cancellation
        // with this widget id. That covers the back action, the title's close button and the early
        // finish below. A widget host does not add a widget whose configuration screen returns
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        // With no valid id there is no widget to bind, so the screen closes at once with the
        // cancelled result.
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        val app = application as App
        // This is read once when the screen opens and is only used to mark the currently shown
        // note. It does not update while the screen stays open.
        val current = NoteWidget.noteOf(this, id)

        setContent {
            val settings by app.prefs.settings.collectAsState()
            val all by app.store.notes.collectAsState()
            ReaderTheme(settings) {
                val view = LocalView.current
                val c = LocalColors.current
                val t = LocalTypo.current
                // This is keyed on isDark, so it runs on first composition and again on each theme
                // switch. A light theme gets dark status and navigation bar icons, and a dark
                // theme gets light ones.
                LaunchedEffect(c.isDark) {
                    val ctrl = WindowInsetsControllerCompat(window, view)
                    ctrl.isAppearanceLightStatusBars = !c.isDark
                    ctrl.isAppearanceLightNavigationBars = !c.isDark
                }

                // Keyed on all, so live() is recomputed only when the notes flow emits, not on
                // every recomposition.
                val live = remember(all) { app.store.live() }
                // This binds the note to this widget id, redraws the widget, and replaces the
                // cancelled result with RESULT_OK carrying the same id before finishing. When
                // openNow is true it also opens the note in a new task.
                fun choose(noteId: String, openNow: Boolean) {
                    NoteWidget.bind(this@NoteWidgetConfigure, id, noteId)
                    NoteWidget.render(this@NoteWidgetConfigure, AppWidgetManager.getInstance(this@NoteWidgetConfigure), id)
                    setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                    if (openNow) startActivity(NotesWidgets.open(noteId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }

                Page {
                    Column(Modifier.fillMaxSize()) {
                        ScreenTitle(stringResource(R.string.widget_note_pick), { finish() })
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(top = 6.dp, bottom = 24.dp)
                        ) {
                            // This creates a note through the store and passes its id straight to
                            // choose with openNow true, so the user lands in the newly created
                            // note.
                            item(key = "+") { TextRow(stringResource(R.string.new_note), textSize = t.title, onClick = { choose(app.store.create(), true) }) }
                            items(live, key = { it.id }) { note ->
                                val title = app.store.title(note.id).ifBlank { stringResource(R.string.untitled) }
                                val prev = app.store.preview(note.id)
                                // A book always shows the books label, even if it also has a
                                // folder. A folder name shows only when folders are enabled and
                                // the name is non-empty; otherwise the suffix is empty.
                                val folder = when {
                                    note.isBook -> " · " + stringResource(R.string.books)
                                    settings.useFolders && note.folder.isNotEmpty() -> " · " + note.folder
                                    else -> ""
                                }
                                Column(
                                    Modifier.fillMaxWidth().noRippleClickable { choose(note.id, false) }
                                        .padding(horizontal = rowPadH, vertical = rowPadV * 0.7f)
                                ) {
                                    // The note currently shown by this widget gets a dot marker
                                    T((if (note.id == current) "● " else "") + title, size = t.title, maxLines = 1)
                                    // For example, a book with a preview reads as date label, then
                                    // " · " plus the books label, then " · " plus the preview. The
                                    // preview part is dropped when it is empty.
                                    Small(
                                        whenLabel(note.modified, stringResource(R.string.yesterday)) + folder +
                                            (if (prev.isNotEmpty()) " · $prev" else ""),
                                        maxLines = 1
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
