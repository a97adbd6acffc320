/*
 * Each test builds an intent, launches MainActivity with it through ActivityScenario and waits for
 * Compose to go idle. It then checks the store, the texts on screen, any toast or started service,
 * and the intent the activity kept. Robolectric gives each test a new App, so the store starts
 * empty. That is why single() and the note counts hold.
 */
package com.syvefen.readersnotes

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.syvefen.readersnotes.data.Pictures
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowToast

/** The links and shares into the app, delivered as Android delivers them to MainActivity. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The activity is launched by ActivityScenario with a custom intent, so the rule only provides
     * the Compose test access.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as App
    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * This uses the same scheme and host as NotesWidgets.open.
     */
    private fun link(segment: String) = Intent(Intent.ACTION_VIEW, Uri.parse("readersnotes://com.syvefen.readersnotes/$segment"))

    /**
     * Returns the intent the activity holds after handling, so tests can check that its action was
     * cleared.
     */
    private fun launch(intent: Intent): Intent {
        var seen: Intent? = null
        scenario = ActivityScenario.launch<MainActivity>(intent.setClass(app, MainActivity::class.java))
            .onActivity { seen = it.intent }
        compose.waitForIdle()
        // onActivity runs before launch returns, so seen is already set here.
        return seen!!
    }

    /**
     * Matching by substring on the unmerged tree finds text inside a larger text node.
     */
    private fun shows(text: String) = compose.onNodeWithText(text, substring = true, useUnmergedTree = true).assertExists()

    @After fun close() { scenario?.close() }

    @Test
    fun newLinkOpensANewNoteOnceOnly() {
        val delivered = launch(link("new"))
        assertEquals(1, app.store.all().size)
        shows(app.getString(R.string.write_here))
        // The action is cleared, so the same intent does nothing a second time.
        assertNull(delivered.action)
    }

    @Test
    fun noteLinkOpensThatNoteAndAnUnknownOneTheHome() {
        val id = app.store.create("Groceries\nmilk")
        launch(link(id))
        shows("milk")
        // The first scenario is closed so that the second launch starts with only the new link.
        scenario!!.close()
        launch(link("no-such-note"))
        // An unknown note id falls back to the home screen.
        shows(app.getString(R.string.app_title))
    }

    @Test
    fun drawLinkOpensTheDrawScreen() {
        launch(link("draw"))
        shows(app.getString(R.string.pen))
    }

    @Test
    fun dictateLinkStartsADictationIntoANewNote() {
        // Recording permission is granted first, so the link goes straight to starting the
        // service.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch(link("dictate"))
        val id = app.store.all().single().id
        // The dictation service is asked to record for the new note.
        val started = shadowOf(app).nextStartedService
        assertEquals(DictateService::class.java.name, started.component!!.className)
        assertEquals(id, started.getStringExtra("note"))
    }

    @Test
    fun sharedTextBecomesANoteUnderItsSubject() {
        launch(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Recipe").putExtra(Intent.EXTRA_TEXT, "Mix well"))
        // The subject becomes the first line, followed by a blank line and then the shared text.
        assertEquals("Recipe\n\nMix well", app.store.text(app.store.all().single().id))
        shows("Mix well")
    }

    @Test
    fun sharedPictureIsImportedUnderItsCaption() {
        val file = File(app.cacheDir, "shot.png")
        // A real 40 × 30 PNG in the cache, shared by file URI.
        file.outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        launch(Intent(Intent.ACTION_SEND).setType("image/png")
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)).putExtra(Intent.EXTRA_TEXT, "Receipt"))
        val lines = app.store.text(app.store.all().single().id).lines()
        assertEquals("Receipt", lines[0])
        // The second line names the picture, and the file is copied under filesDir.
        assertTrue(Pictures.file(app.filesDir, Pictures.nameOf(lines[1])!!).exists())
    }

    @Test
    fun unreadablePictureIsSaidAndMakesNoNote() {
        // Invalid data now fails to decode, which leads to a toast, no note and a cleared action.
        ShadowBitmapFactory.setAllowInvalidImageData(false) // as a device decodes it
        val file = File(app.cacheDir, "broken.png").apply { writeText("not a picture") }
        val delivered = launch(Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file)))
        assertEquals(app.getString(R.string.picture_unreadable), ShadowToast.getTextOfLatestToast())
        assertTrue(app.store.all().isEmpty())
        assertNull(delivered.action)
    }
}
