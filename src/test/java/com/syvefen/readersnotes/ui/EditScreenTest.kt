/*
 * Drives MainActivity's Compose UI under Robolectric to check the note editor, always judging by
 * the text the app's NotesStore holds. Tests open notes from the list, type, feed dictated words,
 * pick a picture through a content chooser and draw. Nodes are found by their visible English
 * labels. DictateService.Live is state shared with the editor: it tells which note is open and
 * carries dictated words into it.
 */
package com.syvefen.readersnotes.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.MainActivity
import com.syvefen.readersnotes.data.Pictures
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EditScreenTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val store get() = (rule.activity.application as App).store
    /**
     * editing holds the open note's id, and arrived carries dictated words until the editor takes
     * them.
     */
    private val live = DictateService.Live

    private fun newNote(): String {
        val before = store.live().map { it.id }
        rule.onNodeWithText("New note").performClick()
        rule.waitForIdle()
        // The new note is the one live id absent before the tap, whatever other notes exist.
        return store.live().single { it.id !in before }.id
    }
    private fun type(text: String) = rule.onNode(isFocused()).performTextInput(text)
    private fun back() {
        // Back goes through the dispatcher, as a system back would, closing the editor or the
        // drawing screen.
        rule.activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }
    // a picture, once loaded, is the one tappable thing that shows no text
    private val picture = hasClickAction() and !hasSetTextAction() and !hasText("", substring = true)
    /**
     * The test waits for the picture to load before tapping it, then picks the named action from
     * the menu it opens.
     */
    private fun tapPicture(then: String) {
        rule.waitUntil { rule.onAllNodes(picture).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(picture).performClick()
        rule.onNodeWithText(then).performClick()
    }
    private fun draw() {
        // One stroke from the centre; going back afterwards stores the drawing.
        rule.onRoot().performTouchInput { down(center); moveTo(center + Offset(60f, 40f)); up() }
        back()
    }

    @Test
    fun typedNoteIsKeptAndBlankNoteDropped() {
        val id = newNote()
        // Opening a note sets editing to its id.
        assertEquals(id, live.editing)
        type("hello")
        // words dictated into the open note go in at the cursor
        live.arrived = DictateService.Arrived(id, "world")
        rule.waitForIdle()
        // Dictated words go after the typed text with a space, and arrived is cleared once used.
        assertEquals("hello world", store.text(id))
        assertNull(live.arrived)
        back()
        // Leaving the editor clears editing.
        assertEquals("", live.editing)
        rule.onNodeWithText("hello world").assertExists()
        newNote()
        back()
        // The second note, left blank, is dropped, so only the first remains.
        assertEquals(listOf(id), store.live().map { it.id })
    }

    @Test
    fun pickedPictureIsShownAndRemoved() {
        // A 40×30 PNG in the cache serves as the file the chooser returns.
        val png = File(rule.activity.cacheDir, "p.png").also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        val id = newNote()
        type("ab")
        rule.onNodeWithText("Insert picture").performClick()
        val shadow = shadowOf(rule.activity)
        val asked = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", asked.intent.action to asked.intent.type)
        // The test answers the chooser for any image with the file's URI.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        rule.waitForIdle()
        val name = Pictures.of(store.text(id)).single()
        // The picture is stored under a new name, and its line goes after the typed text.
        assertEquals("ab\n" + Pictures.line(name), store.text(id))
        tapPicture("Remove picture")
        // Removing the picture takes its line and the newline before it.
        assertEquals("ab", store.text(id))
    }

    @Test
    fun drawingsMakeANoteGoInAtTheCursorAndGoOverAPicture() {
        // a drawing from the list is a new note of its own, and the list shows again
        rule.onNodeWithText("\u270e").performClick()
        draw()
        val sheet = store.live().single().id
        // The drawn note holds just its picture line.
        assertEquals(Pictures.line(Pictures.of(store.text(sheet)).single()), store.text(sheet))
        rule.onNodeWithText("New note").assertExists()
        // a blank note is kept while it is drawn on
        val id = newNote()
        rule.onNodeWithText("Draw").performClick()
        draw()
        val drawn = Pictures.of(store.text(id)).single()
        assertEquals(Pictures.line(drawn), store.text(id))
        // back on the note, the cursor is after the drawing
        type("b")
        assertEquals(Pictures.line(drawn) + "\nb", store.text(id))
        tapPicture("Draw on it")
        draw()
        val over = Pictures.of(store.text(id)).single()
        assertNotEquals(drawn, over)
        // Drawing over a picture replaces it with a new name and keeps the text after it.
        assertEquals(Pictures.line(over) + "\nb", store.text(id))
    }
}
