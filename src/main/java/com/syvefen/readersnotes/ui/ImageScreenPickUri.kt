/*
 * Builds the callback for a picked image: it records the chosen Uri in the shared state, then
 * saves the current body text under noteId.
 */
package com.syvefen.readersnotes.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.syvefen.readersnotes.App

fun imageScreenPickUri(
    ctx: Context,
    app: App,
    noteId: String,
    body: String,
    mime: String,
    name: String,
    uri: MutableState<Uri?>
): (Uri) -> Unit =
    {
        uri.value = it
        app.store.save(noteId, body)
    }
