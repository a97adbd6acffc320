/*
 * Drives the settings screen inside MainActivity through the Compose test rule and checks both the
 * stored Settings and what other screens then show. Each test enters settings from the home
 * screen's not-synced line, then taps rows, types into fields or answers a document picker. The
 * picker is answered by replaying a result to the intent the activity last started for a result.
 * Settings are read live from app.prefs after each step. The sync test needs a WebDAV server whose
 * url and login come from SyncTest.server.
 */
package com.syvefen.readersnotes.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontFamily
import androidx.core.content.FileProvider
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.MainActivity
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.FontChoice
import com.syvefen.readersnotes.data.Palettes
import com.syvefen.readersnotes.data.Settings
import com.syvefen.readersnotes.data.ThemeMode
import com.syvefen.readersnotes.sync.SyncTest
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** FileProvider keeps an authority's roots in a static cache, and each test has other folders. */
fun forgetFileProviderRoots() =
    FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as MutableMap<*, *>).clear() }

/** The settings screen through MainActivity: reached from the home screen's not-synced line. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    /**
     * MainActivity is launched for every test, and app and s are getters, so each read sees the
     * current activity and the latest settings.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as App
    private val s get() = app.prefs.settings.value
    private fun str(id: Int, vararg args: Any) = rule.activity.getString(id, *args)
    /**
     * Scrolling first lets rows further down the settings list be clicked.
     */
    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Before fun freshRoots() = forgetFileProviderRoots()

    /**
     * Each test starts on the home screen, and the not-synced status line is the way into
     * settings.
     */
    private fun open() = rule.onNodeWithText(str(R.string.not_synced)).performClick()

    /** Answers the document picker the screen just started with [uri]. */
    private fun pick(uri: Uri) {
        val shadow = shadowOf(rule.activity)
        // nextStartedActivityForResult takes the picker intent that the last tap started,
        // receiveResult answers it with RESULT_OK and the uri, and waitForIdle lets the screen
        // handle the answer before anything is checked.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    private fun type(label: String, value: String) {
        tap(label)
        // hasSetTextAction must match exactly one node, so the tapped row must open a single text
        // field, and the IME action then submits the replaced text.
        rule.onNode(hasSetTextAction()).performTextReplacement(value)
        rule.onNode(hasSetTextAction()).performImeAction()
    }

    @Test
    fun lookChosenReachesSettingsAndHome() {
        open()
        tap(str(R.string.colours))
        tap(str(R.string.theme_nordique))
        tap(str(R.string.font))
        tap("Mono")
        tap(str(R.string.folders_setting))
        // Each tap takes effect at once: the Nordique theme, the Mono font and folders turned on
        // all show in prefs before the screen is left.
        assertEquals(Triple(ThemeMode.NORDIQUE, FontChoice.MONO, true), Triple(s.theme, s.font, s.useFolders))
        // Tapping the node with the settings text leaves the screen, and because folders are on,
        // the home shows the All notes row.
        rule.onNodeWithText(str(R.string.settings)).performClick()

        // The folders home, drawn in the chosen font and colours.
        val layout = mutableListOf<TextLayoutResult>()
        // GetTextLayoutResult fills the list with the text's layout, whose input style holds the
        // font family and colour actually drawn, and the unmerged tree reaches the text node
        // itself.
        rule.onNodeWithText(str(R.string.all_notes), useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layout)
        assertEquals(FontFamily.Monospace, layout[0].layoutInput.style.fontFamily)
        // The expected colour is the fg that Palettes.colors gives for Nordique with false as its
        // second argument.
        assertEquals(Palettes.colors(ThemeMode.NORDIQUE, false).fg, layout[0].layoutInput.style.color)
    }

    @Test
    fun loginTypedThenSynced() {
        // A new folder under the server root for every run, named from nanoTime, so files from
        // earlier runs can't change the upload count.
        val root = SyncTest.server.getValue("WEBDAV_URL").trimEnd('/') + "/s${System.nanoTime()}/"
        // One note exists before the sync, so the finished status is expected to end in " 1↑".
        app.store.create("Shopping\nmilk")
        open()
        type(str(R.string.server), root)
        type(str(R.string.username), SyncTest.server.getValue("WEBDAV_USER"))
        type(str(R.string.password), SyncTest.server.getValue("WEBDAV_PASS"))
        assertEquals(root, s.server)
        tap(str(R.string.sync_now))
        // sync_synced formatted with an empty argument gives the fixed text that comes before the
        // argument, used as a prefix check.
        val synced = str(R.string.sync_synced, "")
        // The sync runs in the background, so the test waits up to 30 s for the status to reach
        // that text.
        rule.waitUntil(30_000) { app.status.value.startsWith(synced) }
        assertTrue(app.status.value, app.status.value.endsWith(" 1↑"))
        rule.onNodeWithText(app.status.value).assertExists()
    }

    @Test
    fun loginSavedSharedAndImportedIntoFreshSettings() {
        open()
        // The login is set straight in prefs, and the password holds '=' so the round trip shows
        // that the value is kept whole after the first '='.
        app.prefs.update { it.copy(server = "https://dav.example/notes/", username = "ann", password = "p=w") }
        // The picked document: a content uri, as the system picker answers.
        val uri = Uri.parse("content://documents/login.txt")
        val saved = ByteArrayOutputStream()
        // The shadow content resolver backs the uri with one in-memory buffer: the export writes
        // into saved and the import reads its bytes back.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(uri) { saved }
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { saved.toByteArray().inputStream() }
        tap(str(R.string.export_credentials))
        pick(uri)
        // The export writes server, username and password as key=value lines, each ending in a
        // newline.
        assertEquals("server=https://dav.example/notes/\nusername=ann\npassword=p=w\n", saved.toString())
        rule.onNodeWithText(str(R.string.share)).performClick()
        // Share hands the file on through a chooser intent.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(rule.activity).nextStartedActivity.action)

        // After a reset to Settings(), all three fields can only come back from the file.
        app.prefs.update { Settings() }
        tap(str(R.string.import_credentials))
        pick(uri)
        // The toast names the server that was read from the file.
        assertEquals(str(R.string.credentials_imported_from, "https://dav.example/notes/"), ShadowToast.getTextOfLatestToast())
        assertEquals(Triple("https://dav.example/notes/", "ann", "p=w"), Triple(s.server, s.username, s.password))
    }

    @Test
    fun importWithoutLoginSaysWhy() {
        // One text file with no login keys, one file of a few raw bytes, and one file that is
        // never created.
        val notes = File(app.filesDir, "notes.txt").apply { writeText("milk\neggs = 2\n") }
        val picture = File(app.filesDir, "a.png").apply { writeBytes(byteArrayOf(-119, 80, 78, 71, 0, 0)) }
        open()
        listOf(
            notes to R.string.credentials_nothing,
            picture to R.string.credentials_not_a_file,
            File(app.filesDir, "gone.txt") to R.string.credentials_not_a_file,
        ).forEach { (f, answer) ->
            tap(str(R.string.import_credentials))
            // Uri.fromFile gives file: uris, not the content uri that the system picker returns.
            pick(Uri.fromFile(f))
            // The file name labels the failure, so a broken case can be told apart from the
            // others.
            assertEquals(f.name, str(answer), ShadowToast.getTextOfLatestToast())
        }
        // None of the failed imports changed any setting.
        assertEquals(Settings(), s)
    }
}
