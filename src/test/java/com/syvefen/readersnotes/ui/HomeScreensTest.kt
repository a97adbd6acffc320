package com.syvefen.readersnotes.ui

import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.data.NotesStore
import com.syvefen.readersnotes.data.ThemeMode
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@RunWith(RobolectricTestRunner::class)
class HomeScreensTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val nav = Nav()
    /** What the document picker hands back. */
    private var picked: Uri? = null
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(code: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            @Suppress("UNCHECKED_CAST") dispatchResult(code, picked as O)
        }
    }

    /** The home screens as MainActivity draws them. */
    private fun show() = rule.setContent {
        val settings by app.prefs.settings.collectAsState()
        CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
            override val activityResultRegistry = registry
        }) {
            ReaderTheme(settings) {
                when (val s = nav.current) {
                    Screen.Notes -> if (settings.useFolders) FoldersScreen(nav, app) else NotesScreen(nav, app)
                    is Screen.Folder -> key(s) { NotesScreen(nav, app, s.name, true, s.query) }
                    is Screen.Tagged -> key(s) { NotesScreen(nav, app, browsing = true, tags = s.tags) }
                    Screen.Tags -> TagsScreen(nav, app)
                    else -> {}
                }
            }
        }
    }

    private fun note(text: String, folder: String? = null) = app.store.create(text, folder)
    private fun text(s: String) = rule.onNodeWithText(s)
    private fun tap(s: String) = text(s).performClick()
    private fun hold(s: String) = text(s).performTouchInput { longClick() }
    private fun type(s: String) = rule.onNode(hasSetTextAction()).performTextReplacement(s)
    private fun row(name: String, count: Int) = rule.onNode(hasText(name) and hasText("$count"))
    private fun go(s: Screen) = rule.runOnIdle { nav.push(s) }

    @Test
    fun homeIsTheFlatListOrTheFolders() {
        note("Milk\nbuy two")
        note("Plan", "Work")
        app.store.addFolder("Work")
        show()
        text("Milk").assertExists()
        text("Plan").assertExists()
        app.prefs.update { it.copy(useFolders = true) }
        row("All notes", 2).assertExists()
        row("Work", 1).performClick()
        assertEquals(Screen.Folder("Work"), nav.current)
        text("Plan").assertExists()
        text("Milk").assertDoesNotExist()
    }

    @Test
    fun theBooksAndASearchListTheirNotes() {
        note("Milk")
        note("Plan\nmilk run", "Work")
        note("Moby Dick", NotesStore.BOOKS)
        nav.push(Screen.Folder(NotesStore.BOOKS))
        show()
        text("Moby Dick").assertExists()
        text("Milk").assertDoesNotExist()
        text("New note").assertDoesNotExist()
        go(Screen.Folder(null, "MILK"))
        text("Milk").assertExists()
        text("Plan").assertExists()
        text("Moby Dick").assertDoesNotExist()
    }

    @Test
    fun foldersAreMadeRenamedAndDeletedKeepingTheirNotes() {
        app.prefs.update { it.copy(useFolders = true) }
        show()
        tap("New folder")
        type("Trips")
        tap("OK")
        val id = note("Rome", "Trips")
        hold("Trips")
        tap("Rename")
        type("Travel")
        tap("OK")
        assertEquals("Travel", app.store.get(id)!!.folder)
        hold("Travel")
        tap("Delete folder")
        tap("Delete the folder, keep its notes")
        assertTrue(app.store.folders().isEmpty())
        text("Travel").assertDoesNotExist()
        assertEquals("", app.store.get(id)!!.folder)
        assertFalse(app.store.get(id)!!.deleted)
    }

    @Test
    fun noteMenuSharesTagsMovesAndDeletes() {
        app.prefs.update { it.copy(useFolders = true) }
        app.store.addFolder("Work")
        val id = note("Milk\nbuy two")
        nav.push(Screen.Folder(null))
        show()
        hold("Milk")
        tap("Share")
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Milk\nbuy two", send.getStringExtra(Intent.EXTRA_TEXT))
        hold("Milk")
        tap("Tags…")
        tap("New tag")
        type("Urgent")
        tap("OK")
        tap("Done")
        assertEquals(listOf("urgent"), app.store.tags(id))
        hold("Milk")
        tap("Move to folder")
        tap("Work")
        assertEquals("Work", app.store.get(id)!!.folder)
        hold("Milk")
        tap("Delete")
        assertTrue(app.store.get(id)!!.deleted)
        text("Milk").assertDoesNotExist()
    }

    @Test
    fun tagsScreenCountsAndATagListNarrows() {
        nav.push(Screen.Tags)
        show()
        text("No tags yet. Write #word in a note to tag it.").assertExists()
        note("One\n#a #b")
        note("Two\n#a #c")
        note("Three\n#b")
        row("#a", 2).assertExists()
        row("#c", 1).performClick()
        assertEquals(Screen.Tagged(listOf("c")), nav.current)
        rule.runOnIdle { nav.pop() }
        tap("#a")
        text("Three").assertDoesNotExist()
        tap("⋯")
        tap("Narrow by tag")
        tap("#b")
        assertEquals(Screen.Tagged(listOf("a", "b")), nav.current)
        text("One").assertExists()
        text("Two").assertDoesNotExist()
    }

    @Test
    fun menuFooterSwitchesToTheNextTheme() {
        show()
        tap("⋯")
        tap("Lavande")
        assertEquals(ThemeMode.LAVANDE, app.prefs.settings.value.theme)
        tap("⋯")
        text("Sauge").assertExists()
    }

    @Test
    @Config(shadows = [NativePdf::class])
    fun pdfExportWritesThePickedDocument() {
        val doc = ByteArrayOutputStream()
        picked = Uri.parse("content://documents/picked.pdf")
        shadowOf(app.contentResolver).registerOutputStream(picked, doc)
        note("Milk\nbuy two")
        show()
        hold("Milk")
        tap("Export PDF")
        rule.waitUntil(5000) { doc.toString() == "%PDF 1 pages" }
        tap("Share the PDF")
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
    }
}

/** Android's PDF writer is native code, absent from Robolectric's legacy graphics: this one notes the pages. */
@Implements(PdfDocument::class)
class NativePdf {
    private var pages = 0
    @Implementation protected fun nativeCreateDocument() = 1L
    @Implementation protected fun nativeFinishPage(doc: Long) { pages++ }
    @Implementation protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF $pages pages".toByteArray())
    @Implementation protected fun nativeClose(doc: Long) {}
    companion object {
        @JvmStatic @Implementation
        protected fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) =
            Canvas().nativeCanvasWrapper
    }
}
