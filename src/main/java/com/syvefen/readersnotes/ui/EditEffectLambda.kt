package com.syvefen.readersnotes.ui

import android.content.Context

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.data.Settings

/**
 * Holds the values EditDisposeEffect needs so a DisposableEffect can run it as a plain function
 * object; every call passes the same captured values.
 */
@Suppress("FunctionName")
private class EditEffectLambda(
    private val live: DictateService.Live,
    private val id: String,
    private val app: App,
    private val context: Context,
    private val settings: State<Settings>,
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        EditDisposeEffect(live, app, id, context, settings)
}
