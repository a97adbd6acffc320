package com.syvefen.readersnotes.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Pictures

/** A home-screen widget showing one note; NoteWidgetConfigure picks the note. */
class NoteWidget : AppWidgetProvider() {
    override fun onUpdate(context: Context, manager: AppWidgetManager, widgetIds: IntArray) {
        widgetIds.forEach { render(context, manager, it) }
    }

    override fun onDeleted(context: Context, widgetIds: IntArray) {
        val edit = prefs(context).edit()
        widgetIds.forEach { edit.remove(key(it)) }
        edit.apply()
    }

    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("note_widgets", Context.MODE_PRIVATE)
        private fun key(widgetId: Int) = "note_$widgetId"

        /** The note this widget shows, null when none was picked. */
        fun noteOf(context: Context, widgetId: Int): String? = prefs(context).getString(key(widgetId), null)

        fun bind(context: Context, widgetId: Int, noteId: String) {
            prefs(context).edit().putString(key(widgetId), noteId).apply()
        }

        /** Draws the note's title and the text after it; a deleted or missing note shows widget_note_gone. */
        fun render(context: Context, manager: AppWidgetManager, widgetId: Int) {
            // Without a pick the initial layout stays until the configure activity binds one.
            val noteId = noteOf(context, widgetId) ?: return
            val store = (context.applicationContext as App).store
            val there = store.get(noteId)?.deleted == false
            val views = RemoteViews(context.packageName, R.layout.widget_note)
            // Both texts are set every time: a host reapplies an update onto the views it has.
            val text = if (there) store.text(noteId) else ""
            val lines = Pictures.plain(text).lines()
            views.setTextViewText(R.id.widget_title, if (there) Pictures.titleOr(context, text) else "")
            views.setTextViewText(
                R.id.widget_text,
                lines.drop(lines.indexOfFirst { it.isNotBlank() } + 1).joinToString("\n").trim()
            )
            views.setViewVisibility(R.id.widget_empty, if (there) View.GONE else View.VISIBLE)
            // An unknown id leaves MainActivity on its home screen, so the tap is set either way.
            views.setOnClickPendingIntent(
                R.id.widget_root,
                PendingIntent.getActivity(
                    context, widgetId, NotesWidgets.open(noteId),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            manager.updateAppWidget(widgetId, views)
        }
    }
}
