/*
 * Supplies the edit screen's DisposableEffect body. It sets nothing up on entry and does all its
 * work on disposal, through the result built by editScreenDisposeResult.
 */
package com.syvefen.readersnotes.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.data.Settings

fun editScreenEffect(
    live: DictateService.Live,
    id: String,
    nav: Nav,
    app: App,
    ctx: Context,
    settings: State<Settings>
): DisposableEffectScope.() -> DisposableEffectResult = {
    editScreenDisposeResult(live, nav, id, app, ctx, settings)
}
