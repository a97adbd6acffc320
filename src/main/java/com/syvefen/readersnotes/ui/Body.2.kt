/*
 * Shows one stored picture in a note row. It measures the row's width in pixels and decodes the
 * file at that width on the IO dispatcher. It reloads whenever the store's picture tick changes. A
 * decoded bitmap is drawn at its own aspect ratio, and its width is capped by the row and by
 * screen height. Otherwise a fixed-height bordered box holds the missing-picture label. Both
 * branches pass taps to onTap.
 */
package com.syvefen.readersnotes.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Pictures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A stored picture, sized by its aspect ratio and never cropped; a placeholder box when it can't be loaded. */
@Composable
fun PictureView(app: App, name: String, onTap: () -> Unit) {
    val colors = LocalColors.current
    // A new tick restarts the load below, so a picture that arrives after the first composition
    // replaces the placeholder.
    val arrived by app.store.pictureTick.collectAsState()
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 8.dp)) {
        // Width after padding, in pixels. It is both the decode size and a load key, so a width
        // change reloads.
        val px = with(LocalDensity.current) { maxWidth.roundToPx() }
        // Loaded off the main thread.
        val bitmap by produceState<android.graphics.Bitmap?>(null, name, arrived, px) {
            value = withContext<android.graphics.Bitmap?>(Dispatchers.IO) { Pictures.load(app.store.filesDir, name, px) }
        }
        // The local copy lets the null check smart-cast, which the delegated property can't.
        val decoded = bitmap
        if (decoded != null) {
            // Clamping the height to 1 avoids dividing by zero, so a 1200×800 bitmap gives 1.5.
            val aspect = decoded.width.toFloat() / decoded.height.coerceAtLeast(1)
            // With a screen 800dp tall and aspect 1.5, the cap is 660dp, so a 360dp row wins. At
            // aspect 0.5 the width is 220dp, so the height stays at 440dp.
            val width = minOf(maxWidth, LocalConfiguration.current.screenHeightDp.dp * 0.55f * aspect)
            Image(
                decoded.asImageBitmap(), null,
                Modifier.width(width).aspectRatio(aspect).border(1.dp, colors.rule).noRippleClickable(onTap),
                contentScale = ContentScale.Fit,
            )
        } else Box(
            Modifier.fillMaxWidth().height(96.dp).border(1.dp, colors.rule).noRippleClickable(onTap),
            contentAlignment = Alignment.Center,
        ) { Small(stringResource(R.string.picture_missing)) }
    }
}
