/*
 * Checks the note-list and date-label helpers of the notes UI and the link actions built from note
 * text. listNotes gets five notes and a text lookup. The expected results show that it drops
 * deleted notes, keeps one folder when one is given, needs every tag (with no regard to case),
 * matches the trimmed query without case, and puts the newest modified first. linkItems runs in a
 * Robolectric activity, and its actions are checked through the intents and toasts that the
 * shadows record.
 */
package com.syvefen.readersnotes.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import com.syvefen.readersnotes.data.Note
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ListRulesTest {

    @Test
    fun listKeepsLiveNotesOfTheFolderWithEveryTagAndTheQueryNewestFirst() {
        // Texts are found by id through texts::getValue, which throws for a missing key, so every
        // note below needs an entry here.
        val texts = mapOf(
            "1" to "Milk #shop #home", "2" to "Milk #shop", "3" to "Bread #Shop #home",
            "4" to "Milk #shop #home", "5" to "Milk #shop #home",
        )
        // Note 4 is in folder B and note 5 is deleted, so with modified values 1..5 the survivors
        // sort newest first as 4, 3, 2, 1.
        val notes = listOf(
            Note("1", "A", modified = 1), Note("2", "A", modified = 2), Note("3", "A", modified = 3),
            Note("4", "B", modified = 4), Note("5", "A", deleted = true, modified = 5),
        )
        fun ids(folder: String?, tags: List<String>, query: String) =
            listNotes(notes, texts::getValue, folder, tags, query).map { it.id }
        assertEquals(listOf("4", "3", "2", "1"), ids(null, emptyList(), ""))
        // In folder A, note 2 lacks #home and note 4 is elsewhere, which leaves 3 (its #Shop still
        // matches shop) and 1.
        assertEquals(listOf("3", "1"), ids("A", listOf("shop", "home"), ""))
        // " mILK " is trimmed and compared without case, so note 1's "Milk" matches while note 3's
        // "Bread" does not.
        assertEquals(listOf("1"), ids("A", listOf("home"), " mILK "))
        // A folder that no note has gives an empty list, not every note.
        assertEquals(emptyList<String>(), ids("C", emptyList(), ""))
    }

    @Test
    fun whenLabelGivesTheTimeTodayYesterdayThenTheDate() {
        val zone = ZoneId.systemDefault()
        // Epoch millis for minute 5 of hour h on the given day, in the same system zone that
        // whenLabel reads.
        fun at(day: LocalDate, h: Int) = day.atTime(h, 5).atZone(zone).toInstant().toEpochMilli()
        val today = LocalDate.now(zone)
        // A time today is shown as hours and minutes, and yesterday shows the word passed in, even
        // at 23:05.
        assertEquals("09:05", whenLabel(at(today, 9), "Yesterday"))
        assertEquals("Yesterday", whenLabel(at(today.minusDays(1), 23), "Yesterday"))
        // Older days are only checked for holding their year, so the exact date format is left
        // open.
        assertTrue(whenLabel(at(LocalDate.of(2020, 3, 5), 9), "Yesterday").contains("2020"))
    }

    @Test
    fun linkItemsOpenWriteToAndCallEachLinkOnce() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).get()
        // The first URL appears twice and is followed by punctuation, while the date, count and
        // order number must give no item.
        val items = linkItems(
            activity,
            "See https://example.org/a?b=1, www.example.org and https://example.org/a?b=1.\n" +
                "Mail ann.lee@mail.example.org, call +33 6 12 34 56 78.\nOn 2024-01-02, 12 apples, order 12345.",
        )
        // Items come once each in text order, with no trailing comma or period, and the duplicate
        // URL is dropped.
        assertEquals(
            listOf(
                "Open" to "https://example.org/a?b=1", "Open" to "www.example.org",
                "Write to" to "ann.lee@mail.example.org", "Call" to "+33 6 12 34 56 78",
            ),
            items.map { it.label to it.secondary },
        )
        items[1].action()
        // A www link without a scheme is opened with https added.
        assertEquals("https://www.example.org", shadowOf(activity).nextStartedActivity.dataString)
        items[2].action()
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).nextStartedActivity.action)
        items[3].action()
        // The tel: uri keeps the plus sign but loses the spaces.
        assertEquals("tel:+33612345678", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun aLinkNoAppTakesSaysSo() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).get()
        // With checkActivities(true), starting an intent that no activity resolves fails instead
        // of being recorded, and the action then answers with a toast.
        shadowOf(activity.application).checkActivities(true)
        linkItems(activity, "call 555 123 4567").single().action()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals("No app can open this", ShadowToast.getTextOfLatestToast())
    }
}
