/*
 * Callback that takes a possibly null Uri and passes it to handleUriPick. It also forwards the
 * captured context, app, note id, path, title, kind and state.
 */
package com.syvefen.readersnotes.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import com.syvefen.readersnotes.App

@Suppress("FunctionName")
internal class UriPickLambda(
    private val context: Context,
    private val app: App,
    private val id: String,
    private val path: String,
    private val title: String,
    private val kind: String,
    private val state: MutableState<String?>,
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) =
        handleUriPick(context, app, id, path, title, kind, state, uri)
}
