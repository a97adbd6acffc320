/*
 * Tests the home-screen note widget through Robolectric's shadow AppWidgetManager. Each test gets
 * a new widget id for NoteWidget, then binds a note to it either through NoteWidgetConfigure or
 * through NoteWidget.bind and render. The tests then read the inflated views and the intents that
 * were started. A click on the widget must start MainActivity with an ACTION_VIEW uri ending in
 * the note id. A deleted note renders a gone message on the next update, and onDeleted drops the
 * binding that NoteWidget.noteOf reports.
 */
package com.syvefen.readersnotes.widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoteWidgetTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<App>()
    private val manager = AppWidgetManager.getInstance(app)
    private val widgets = shadowOf(manager)
    /**
     * The widget is created with the widget_note layout as each test instance is built, so every
     * test starts from an unbound widget.
     */
    private val widget = widgets.createWidget(NoteWidget::class.java, R.layout.widget_note)

    /**
     * Looks up the views the shadow holds for the widget, so each call reflects the latest render.
     */
    private fun text(id: Int) = widgets.getViewFor(widget).findViewById<TextView>(id).text.toString()

    /** Picks the row showing [label] in the configure activity; returns its result code. */
    private fun pick(label: String): Int {
        val intent = Intent(app, NoteWidgetConfigure::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)
        // it.result waits for the activity to finish, so the click has to finish it, and use
        // closes the scenario once the code is returned.
        ActivityScenario.launchActivityForResult<NoteWidgetConfigure>(intent).use {
            compose.onNodeWithText(label).performClick()
            return it.result.resultCode
        }
    }

    /** The started intent opens [id] in MainActivity through the link MainActivity.handle reads. */
    private fun assertOpens(id: String, started: Intent) {
        assertEquals("com.syvefen.readersnotes.MainActivity", started.component?.className)
        assertEquals(Intent.ACTION_VIEW, started.action)
        // The link's authority is the app package, and its last path segment is the note id.
        assertEquals("com.syvefen.readersnotes", started.data?.authority)
        assertEquals(id, started.data?.lastPathSegment)
    }

    @Test fun pickedNoteShowsAndTapOpensIt() {
        // The widget body is expected to lose the title line and the picture line, which leaves
        // "milk\neggs".
        val id = app.store.create("Shopping\nmilk\n![](.pictures/picture-1.jpg)\neggs")
        app.store.create("Other")
        // A second note exists, so the pick must go by the row's title.
        assertEquals(Activity.RESULT_OK, pick("Shopping"))
        assertEquals(id, NoteWidget.noteOf(app, widget))
        assertEquals("Shopping", text(R.id.widget_title))
        assertEquals("milk\neggs", text(R.id.widget_text))
        // With a note bound, the empty message is hidden.
        assertEquals(View.GONE, widgets.getViewFor(widget).findViewById<View>(R.id.widget_empty).visibility)
        // Picking an existing note only binds it and starts nothing.
        assertNull(shadowOf(app).nextStartedActivity)

        widgets.getViewFor(widget).performClick()
        assertOpens(id, shadowOf(app).nextStartedActivity)
    }

    @Test fun newNoteRowCreatesAndOpensIt() {
        // The new-note row creates a note, binds it and opens it, and the widget shows the
        // untitled title.
        assertEquals(Activity.RESULT_OK, pick(app.getString(R.string.new_note)))
        val id = NoteWidget.noteOf(app, widget)!!
        assertEquals(listOf(id), app.store.live().map { it.id })
        assertEquals(app.getString(R.string.untitled), text(R.id.widget_title))
        val started = shadowOf(app).nextStartedActivity
        assertOpens(id, started)
        // The activity is started from the application, outside any activity task, so the new-task
        // bit must be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test fun deletedNoteShowsGoneAndRemovedWidgetForgets() {
        val id = app.store.create("Gone soon\nbody")
        // Binding and rendering directly skip the configure screen.
        NoteWidget.bind(app, widget, id)
        NoteWidget.render(app, manager, widget)
        app.store.delete(id)
        // onUpdate renders again after the delete: the widget is still bound, but its note is
        // gone, so the message shows and the title and text are empty.
        widgets.getAppWidgetProviderFor(widget).onUpdate(app, manager, intArrayOf(widget))
        val empty = widgets.getViewFor(widget).findViewById<TextView>(R.id.widget_empty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(app.getString(R.string.widget_note_gone), empty.text.toString())
        assertEquals("", text(R.id.widget_title) + text(R.id.widget_text))

        // Removing the widget from the host forgets the note it was bound to.
        widgets.getAppWidgetProviderFor(widget).onDeleted(app, intArrayOf(widget))
        assertNull(NoteWidget.noteOf(app, widget))
    }
}
