/*
 * Drives DictateService under Robolectric with a microphone that plays generated speech. Each test
 * queues a start, either from the list's button, through DictateService.start, or through kick.
 * The dictate helper then runs the queued service, waits out the speech, stops it and waits for
 * the job to finish. Results are read from the store and from DictateService.Live, a shared object
 * that setUp resets before each test. The speech is made once with espeak-ng and sox, so both
 * tools must be on the path.
 */
package com.syvefen.readersnotes

import android.Manifest
import android.app.Notification
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readersnotes.ui.Nav
import com.syvefen.readersnotes.ui.editScreenDisposeResult
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class DictateServiceTest {
    private val app = ApplicationProvider.getApplicationContext<App>()
    /**
     * This object outlives a single test, which is why setUp clears its message, editing and
     * arrived fields.
     */
    private val live = DictateService.Live
    private val model = DictateService.modelFile(app, false)
    /**
     * The rule launches MainActivity for every test, including those that never touch the screen.
     */
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun setUp() {
        live.message = ""
        live.editing = ""
        live.arrived = null
        model.parentFile!!.mkdirs()
        // The tests pass with two different contents written here, so what they depend on is
        // whether the file exists.
        model.writeText("any file will do for the stand-in")
        // The microphone: the spoken words, then quiet at about the pace of a real one.
        var at = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                // n is the number of samples left in the speech, capped at the request. The last
                // read of the speech can return fewer samples than were asked for.
                val n = minOf(size, speech.size - at)
                // Once the speech runs out, the whole request is filled with zeros. Returning size
                // then reports a full buffer of silence.
                if (n <= 0) Thread.sleep(10).also { a.fill(0, offset, offset + size) }
                else speech.copyInto(a, offset, at, at + n).also { at += n }
                return if (n <= 0) size else n
            }
        })
    }

    /** Runs the started service on the speech for [id], stops it, and waits until the job is done. */
    private fun dictate(
        id: String,
        stop: () -> Unit = { DictateService.stop(app) },
        done: () -> Boolean = { !DictateService.pendingFor(app, id) },
    ) {
        // This needs a start already queued, by the button click or DictateService.start;
        // otherwise there is no intent to build from. Robolectric only records a start, so the
        // test runs the lifecycle itself.
        val service = Robolectric.buildService(DictateService::class.java, shadowOf(app).nextStartedService)
        service.create().startCommand(0, 1)
        assertEquals(
            app.getString(R.string.dictating),
            shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE),
        )
        assertTrue(live.recording)
        // At 16 kHz there are 16 samples per millisecond, so speech.size / 16 is the length of the
        // speech in ms. For example, 32,000 samples means waiting until 2,000 ms have been
        // recorded.
        waitFor { live.elapsedMs >= speech.size / 16 }
        // While recording, the note still has a pending job.
        assertTrue(DictateService.pendingFor(app, id))
        stop()
        waitFor(done)
        assertFalse(live.recording)
    }

    private fun waitFor(done: () -> Boolean) {
        // Each round idles the main looper so that posted work runs, then sleeps so background
        // threads can advance. The test fails after 60 seconds.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun dictationFromTheListEndsWithItsWordsInANewNote() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Tapping the dictate button in the list creates the note that the single() call below
        // finds.
        compose.onNodeWithText("\u25cf " + app.getString(R.string.dictate)).performClick()
        val id = app.store.all().single().id
        // Here the stop comes from the on-screen stop button, matched by its label's prefix,
        // instead of DictateService.stop.
        dictate(id, stop = { compose.onNodeWithText("\u25a0 ", substring = true).performClick() })
        compose.waitForIdle()
        assertTrue(app.store.text(id), app.store.text(id).contains("three"))
        // The note id and "en" are checked exactly, with an empty third field.
        assertEquals(DictateService.Heard(id, "en", ""), live.heard)
        assertEquals("", live.message)
    }

    @Test
    fun dictationIntoTheOpenNoteArrivesThere() {
        val id = app.store.create("Shopping")
        // Because this note is marked as being edited, the words are handed over through
        // live.arrived and the stored text stays "Shopping".
        live.editing = id
        DictateService.start(app, id)
        dictate(id)
        assertEquals(id, live.arrived?.noteId)
        assertTrue(live.arrived!!.text.contains("three"))
        assertEquals("Shopping", app.store.text(id))
    }

    @Test
    fun withoutTheModelTheJobAndTheNoteWaitForIt() {
        model.delete()
        val id = app.store.create()
        DictateService.start(app, id)
        // Without a model the job never finishes, so the wait ends on the message instead.
        dictate(id) { live.message.isNotEmpty() }
        assertEquals(app.getString(R.string.dictate_no_model), live.message)
        assertTrue(DictateService.pendingFor(app, id))
        // Leaving the blank note keeps it while its dictation waits.
        editScreenDisposeResult(live, Nav(), id, app, app, mutableStateOf(app.prefs.settings.value)).dispose()
        assertTrue(app.store.get(id) != null)
        // With the model there, the next start of the app transcribes it.
        model.writeText("model")
        DictateService.kick(app)
        waitFor { !DictateService.pendingFor(app, id) }
        assertTrue(app.store.text(id).contains("three"))
        // Once nothing is pending, workingOn is back to null.
        assertNull(live.workingOn)
    }

    @Test
    fun clockShowsMinutesAndSeconds() {
        // Milliseconds are truncated to whole seconds, so 9,999 ms shows 0:09. Minutes do not roll
        // over into hours: 3,660,000 ms is 61:00.
        assertEquals("0:00", DictateService.clock(0))
        assertEquals("0:09", DictateService.clock(9_999))
        assertEquals("1:05", DictateService.clock(65_000))
        assertEquals("61:00", DictateService.clock(3_660_000))
    }

    companion object {
        /** "one two three four five" spoken by espeak-ng, as 16 kHz 16-bit samples. */
        val speech: ShortArray by lazy {
            val dir = Files.createTempDirectory("say").toFile()
            fun run(vararg cmd: String) = assertEquals(0, ProcessBuilder(*cmd).directory(dir).start().waitFor())
            run("espeak-ng", "-w", "say.wav", "one two three four five")
            // sox converts the speech to raw 16 kHz mono 16-bit signed little-endian samples,
            // which matches the byte order read below.
            run("sox", "-D", "say.wav", "-r", "16000", "-c", "1", "-b", "16", "-e", "signed-integer", "-L", "-t", "raw", "say.raw")
            val b = ByteBuffer.wrap(File(dir, "say.raw").readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
            ShortArray(b.remaining()).also { b.get(it); dir.deleteRecursively() }
        }
    }
}
