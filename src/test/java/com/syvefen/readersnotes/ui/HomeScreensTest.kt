/*
 * Drives the list screens of MainActivity under Robolectric. They include the flat list and the
 * folder view, the Books folder, search, and the long-press menus for folders and notes. The tags
 * screen, the theme switch in the menu footer and PDF export are covered too. Notes and folders
 * are mostly made straight in the app's store, and the screens are checked by their visible
 * English labels, so the assertions depend on those strings. PDF export runs with NativePdf
 * shadowing PdfDocument. The shadow records how many pages were finished and writes that count
 * into the picked document, which the test then reads.
 */
package com.syvefen.readersnotes.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.pdf.PdfDocument
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.MainActivity
import com.syvefen.readersnotes.data.NotesStore
import com.syvefen.readersnotes.data.ThemeMode
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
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
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = rule.activity.application as App

    @Before fun freshRoots() = forgetFileProviderRoots()

    private fun note(text: String, folder: String? = null) = app.store.create(text, folder)
    /**
     * Turning on useFolders switches home to the folder view.
     */
    private fun folders() = app.prefs.update { it.copy(useFolders = true) }
    private fun text(s: String) = rule.onNodeWithText(s)
    private fun tap(s: String) = text(s).performClick()
    private fun hold(s: String) = text(s).performTouchInput { longClick() }
    private fun type(s: String) = rule.onNode(hasSetTextAction()).performTextReplacement(s)
    /**
     * Matches a row that shows both the name and the count, as folder and tag rows do.
     */
    private fun row(name: String, count: Int) = rule.onNode(hasText(name) and hasText("$count"))

    @Test
    fun homeIsTheFlatListOrTheFolders() {
        note("Milk\nbuy two")
        note("Plan", "Work")
        app.store.addFolder("Work")
        text("Milk").assertExists()
        // Without folders, both notes are in one list whatever their folder.
        text("Plan").assertExists()
        folders()
        // All notes counts both, and opening Work shows only its note.
        row("All notes", 2).assertExists()
        row("Work", 1).performClick()
        text("Plan").assertExists()
        text("Milk").assertDoesNotExist()
    }

    @Test
    fun theBooksAndASearchListTheirNotes() {
        note("Milk")
        note("Plan\nmilk run", "Work")
        note("Moby Dick", NotesStore.BOOKS)
        folders()
        // The row labelled Books lists the note made in NotesStore.BOOKS.
        row("Books", 1).performClick()
        text("Moby Dick").assertExists()
        text("Milk").assertDoesNotExist()
        // The Books list offers no New note.
        text("New note").assertDoesNotExist()
        // Back is sent on the UI thread here.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        tap("⋯")
        tap("Find")
        type("MILK")
        rule.onNode(hasSetTextAction()).performImeAction()
        text("Milk").assertExists()
        text("Plan").assertExists()
        // Search ignores case and finds Milk by its title and Plan by its body, but not the book.
        text("Moby Dick").assertDoesNotExist()
    }

    @Test
    fun foldersAreMadeRenamedAndDeletedKeepingTheirNotes() {
        folders()
        tap("New folder")
        type("Trips")
        tap("OK")
        val id = note("Rome", "Trips")
        // Long-pressing a folder row opens its menu.
        hold("Trips")
        tap("Rename")
        type("Travel")
        tap("OK")
        // Renaming carries the note along.
        assertEquals("Travel", app.store.get(id)!!.folder)
        hold("Travel")
        tap("Delete folder")
        tap("Delete the folder, keep its notes")
        assertTrue(app.store.folders().isEmpty())
        text("Travel").assertDoesNotExist()
        assertEquals("", app.store.get(id)!!.folder)
        // The folder is gone, and its note is out of folders but not deleted.
        assertFalse(app.store.get(id)!!.deleted)
    }

    @Test
    fun noteMenuSharesTagsMovesAndDeletes() {
        folders()
        app.store.addFolder("Work")
        val id = note("Milk\nbuy two")
        // All notes is opened so that the note row shows.
        tap("All notes")
        hold("Milk")
        tap("Share")
        // Share starts a chooser, and its EXTRA_INTENT carries the note text.
        val send = shadowOf(rule.activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Milk\nbuy two", send.getStringExtra(Intent.EXTRA_TEXT))
        hold("Milk")
        tap("Tags…")
        tap("New tag")
        type("Urgent")
        tap("OK")
        tap("Done")
        // The typed tag is stored lowercased.
        assertEquals(listOf("urgent"), app.store.tags(id))
        hold("Milk")
        tap("Move to folder")
        tap("Work")
        assertEquals("Work", app.store.get(id)!!.folder)
        hold("Milk")
        tap("Delete")
        // Delete only flags the note, and it leaves the list.
        assertTrue(app.store.get(id)!!.deleted)
        text("Milk").assertDoesNotExist()
    }

    @Test
    fun tagsScreenCountsAndATagListNarrows() {
        tap("⋯")
        tap("Tags")
        // This empty state shows before any note has a tag.
        text("No tags yet. Write #word in a note to tag it.").assertExists()
        note("One\n#a #b")
        note("Two\n#a #c")
        note("Three\n#b")
        row("#c", 1).assertExists()
        // #a is in two notes and #c in one, and a tag's list leaves out notes without that tag.
        row("#a", 2).performClick()
        text("Three").assertDoesNotExist()
        tap("⋯")
        tap("Narrow by tag")
        tap("#b")
        // Narrowing by #b within #a leaves only One, whose row shows its tag line.
        text("#a #b").assertExists()
        text("One").assertExists()
        text("Two").assertDoesNotExist()
    }

    @Test
    fun menuFooterSwitchesToTheNextTheme() {
        tap("⋯")
        // The footer names the next theme, and tapping it switches to it.
        tap("Lavande")
        assertEquals(ThemeMode.LAVANDE, app.prefs.settings.value.theme)
        tap("⋯")
        // The footer now names the theme after Lavande.
        text("Sauge").assertExists()
    }

    @Test
    @Config(shadows = [NativePdf::class])
    fun pdfExportWritesThePickedDocument() {
        val doc = ByteArrayOutputStream()
        val picked = Uri.parse("content://documents/picked.pdf")
        // The document the user picks is a content URI, and its output is captured in memory.
        shadowOf(app.contentResolver).registerOutputStream(picked, doc)
        note("Milk\nbuy two")
        hold("Milk")
        tap("Export PDF")
        val activity = shadowOf(rule.activity)
        val pick = activity.nextStartedActivityForResult.intent
        // The suggested name is the readers-notes- prefix plus the note's title.
        assertEquals("readers-notes-Milk.pdf", pick.getStringExtra(Intent.EXTRA_TITLE))
        // The result is delivered on the UI thread, since it runs the activity's result callback.
        rule.runOnUiThread { activity.receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked)) }
        // Export runs in the background, and Share the PDF appears when it is done.
        rule.waitUntil(5000) { rule.onAllNodesWithText("Share the PDF").fetchSemanticsNodes().isNotEmpty() }
        // This short note makes one page.
        assertEquals("%PDF 1 pages", doc.toString())
        tap("Share the PDF")
        val send = activity.nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
    }
}

/** Android's PDF writer is native code, absent from Robolectric's legacy graphics: this one notes the pages. */
@Implements(PdfDocument::class)
class NativePdf {
    /**
     * Counts the pages finished on this document, which is the only thing the written output
     * reports.
     */
    private var pages = 0
    @Implementation protected fun nativeCreateDocument() = 1L
    @Implementation protected fun nativeFinishPage(doc: Long) { pages++ }
    /**
     * A text marker rather than a real PDF, so the test can read the page count from the stream.
     */
    @Implementation protected fun nativeWriteTo(doc: Long, out: OutputStream, chunk: ByteArray) = out.write("%PDF $pages pages".toByteArray())
    @Implementation protected fun nativeClose(doc: Long) {}
    companion object {
        /**
         * The companion holds the shadow for nativeStartPage, marked JvmStatic. It returns a new
         * Canvas's native handle for the page to draw on.
         */
        @JvmStatic @Implementation
        protected fun nativeStartPage(doc: Long, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) =
            Canvas().nativeCanvasWrapper
    }
}
