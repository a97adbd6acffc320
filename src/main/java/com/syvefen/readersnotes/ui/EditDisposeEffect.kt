/*
 * Cleans up when the editor for note id leaves composition. It clears live.editing and appends any
 * dictated text that arrived for this note. It then deletes the note if its text is blank and no
 * dictation is pending, or syncs if settings are configured.
 */
package com.syvefen.readersnotes.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.data.Settings

@Suppress("FunctionName")
internal class EditDisposeEffect(
    private val live: DictateService.Live,
    private val app: App,
    private val id: String,
    private val context: Context,
    private val settings: State<Settings>,
) : DisposableEffectResult {
    override fun dispose() {
        live.editing = ""
        live.arrived?.takeIf { it.noteId == id }?.let {
            // Clearing arrived before appending means this arrival is consumed once.
            live.arrived = null
            DictateService.append(app, id, it.text)
        }
        // Checked after the append, so newly arrived text keeps the note from deletion.
        if (app.store.text(id).isBlank()) {
            if (!DictateService.pendingFor(context, id)) app.store.delete(id)
        } else if (settings.value.configured) app.sync()
    }
}
