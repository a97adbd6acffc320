/*
 * Hosts the app's screens in one Compose tree, drawing whichever entry the activity's Nav object
 * holds as current, and turns incoming links and shares into navigation or new notes. The launch
 * intent is handled before setContent, and later intents arrive through onNewIntent. Settings are
 * collected as state, so changes to the theme or folder mode recompose the tree. onResume may sync
 * and kicks dictation, while onPause syncs only when notes have pending changes.
 */
package com.syvefen.readersnotes

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.syvefen.readersnotes.data.Pictures
import com.syvefen.readersnotes.ui.DrawScreen
import com.syvefen.readersnotes.ui.EditScreen
import com.syvefen.readersnotes.ui.FoldersScreen
import com.syvefen.readersnotes.ui.LocalColors
import com.syvefen.readersnotes.ui.Nav
import com.syvefen.readersnotes.ui.NotesScreen
import com.syvefen.readersnotes.ui.ReaderTheme
import com.syvefen.readersnotes.ui.Screen
import com.syvefen.readersnotes.ui.SettingsScreen
import com.syvefen.readersnotes.ui.TagsScreen
import com.syvefen.readersnotes.ui.placeDrawing

class MainActivity : ComponentActivity() {

    /**
     * One Nav per activity instance; intent handling and the composed screens both read and change
     * this same object.
     */
    private val nav = Nav()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        WindowCompat.setDecorFitsSystemWindows(window, false)

        val app = application as App
        // Runs before setContent, so a screen pushed for a link or share is already current when
        // the first frame composes.
        handle(intent)

        setContent {
            val settings by app.prefs.settings.collectAsState()

            ReaderTheme(settings) {
                Bars()

                // Screens with arguments are wrapped in key, so a new folder, query, tag set, note
                // id or Draw entry discards the old screen's remembered state instead of reusing
                // it. The plain Notes entry shows the folder list or the flat list depending on
                // useFolders.
                when (val screen = nav.current) {
                    Screen.Notes -> if (settings.useFolders) {
                        FoldersScreen(nav, app)
                    } else {
                        NotesScreen(nav, app)
                    }

                    is Screen.Folder -> key(screen.name, screen.query) {
                        NotesScreen(
                            nav,
                            app,
                            screen.name,
                            true,
                            screen.query,
                        )
                    }

                    is Screen.Tagged -> key(screen.tags) {
                        NotesScreen(
                            nav,
                            app,
                            browsing = true,
                            tags = screen.tags,
                        )
                    }

                    is Screen.Edit -> key(screen.id) {
                        EditScreen(nav, app, screen.id)
                    }

                    is Screen.Draw -> key(screen) {
                        // placeDrawing receives the whole Draw entry together with the name of the
                        // finished picture.
                        DrawScreen(
                            nav = nav,
                            app = app,
                            picture = screen.picture,
                            onSaved = { name -> placeDrawing(nav, app, screen, name) },
                        )
                    }

                    Screen.Settings -> SettingsScreen(nav, app)

                    Screen.Tags -> TagsScreen(nav, app)
                }
            }
        }
    }

    /**
     * Draws nothing; it sits inside ReaderTheme only so that LocalColors is available to the side
     * effect.
     */
    @Composable
    private fun Bars() {
        val view = LocalView.current
        val colors = LocalColors.current

        // Light system bar icons on a light theme, dark ones on a dark theme.
        LaunchedEffect(colors.isDark) {
            WindowInsetsControllerCompat(window, view).apply {
                isAppearanceLightStatusBars = !colors.isDark
                isAppearanceLightNavigationBars = !colors.isDark
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent pointing at the newest intent, and handle clears its action
        // afterwards so it cannot be handled twice.
        setIntent(intent)
        handle(intent)
    }

    override fun onResume() {
        super.onResume()
        val app = application as App
        if (app.prefs.settings.value.syncOnOpen) app.sync()

        DictateService.kick(this)
    }

    override fun onPause() {
        super.onPause()
        // Sync only when some note has unsent changes or deletions.
        val app = application as App
        if (app.store.all().any { it.dirty || it.deleted }) app.sync()
    }

    private fun handle(intent: Intent?) {
        val uri = intent?.data

        // Links into the app: a new note, dictation, a drawing, or an existing note by id.
        if (intent?.action == Intent.ACTION_VIEW && uri?.authority == "com.syvefen.readersnotes") {
            val app = application as App
            // The last path segment picks the target. For example, a view link ending in /new
            // creates a note and opens it, while one ending in a stored note id opens that note.
            // An unknown id leaves only the home screen.
            val segment = uri.lastPathSegment
            nav.home()

            when {
                segment == "new" -> nav.push(Screen.Edit(app.store.create()))
                // Dictation pushes no screen and only sets a flag on nav.
                segment == "dictate" -> nav.wantDictate = true
                segment == "draw" -> nav.push(Screen.Draw())
                // Checked last, so the fixed words above win, and any other segment opens a note
                // only if the store finds it.
                segment != null && app.store.get(segment) != null ->
                    nav.push(Screen.Edit(segment))
            }

            // Clear the action so the intent is handled only once.
            intent?.action = null
            return
        }

        // A shared image becomes a new note.
        if (intent?.action == Intent.ACTION_SEND && intent.type?.startsWith("image/") == true) {
            // Without a stream extra, the intent keeps its action and nothing happens.
            val uri: Uri = intent.getParcelableExtra(Intent.EXTRA_STREAM) ?: return

            val embed = Pictures.importPhoto(this, uri)

            // Cleared before the failure check, so an unreadable picture is also reported only
            // once.
            intent.action = null

            if (embed == null) {
                Toast.makeText(this, R.string.picture_unreadable, Toast.LENGTH_SHORT).show()
                return
            }

            // Shared text, if any, goes on the line above the picture.
            val caption = intent.getStringExtra(Intent.EXTRA_TEXT)?.trim().orEmpty()

            val app = application as App
            // A caption "Receipt" gives "Receipt", a line break, then the picture line; with no
            // caption the body is the picture line alone.
            val id = app.store.create(
                buildString {
                    if (caption.isNotEmpty()) appendLine(caption)
                    append(Pictures.line(embed))
                },
            )

            nav.home()
            nav.push(Screen.Edit(id))
            return
        }

        // Shared text becomes a new note, with the subject as its first line.
        if (intent?.action != Intent.ACTION_SEND) return
        // Sends of any other type are ignored.
        if (intent?.type?.startsWith("text/") != true) return

        val text = intent.getStringExtra(Intent.EXTRA_TEXT) ?: return
        val title = intent.getStringExtra(Intent.EXTRA_SUBJECT)

        val app = application as App

        // Subject "Recipe" with text "Mix well" gives "Recipe", a blank line, then "Mix well"; a
        // blank subject leaves the text unchanged.
        val body = if (title.isNullOrBlank()) text else "$title\n\n$text"

        val id = app.store.create(body)

        nav.home()
        nav.push(Screen.Edit(id))

        // Clear the action so the intent is handled only once.
        intent.action = null
    }
}
