/*
 * Runs when the edit screen leaves composition. It clears the editing marker, flushes dictated
 * text, then deletes a blank note or syncs.
 */
package com.syvefen.readersnotes.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.data.Settings

fun editScreenDisposeResult(
    live: DictateService.Live,
    nav: Nav,
    id: String,
    app: App,
    ctx: Context,
    settings: State<Settings>
): DisposableEffectResult = object : DisposableEffectResult {
    override fun dispose() {
        live.editing = ""
        // The arrived text is cleared before it is appended, so it lands only once; text that
        // arrived for another note is left in place.
        live.arrived?.takeIf { it.noteId == id }?.let { live.arrived = null; DictateService.append(app, id, it.text) }
        if (nav.drawing == id) return
        if (app.store.text(id).isBlank()) {
            // A blank note is kept while dictation is still pending for it. Sync runs only once
            // settings are configured.
            if (!DictateService.pendingFor(ctx, id)) app.store.delete(id)
        } else if (settings.value.configured) app.sync()
    }
}
