/*
 * Draws a full-width tile with a centred pencil glyph; tapping the tile pushes a Draw screen for
 * the folder given as here, with the tile's vertical padding at 0.7 of rowPadV.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** The ✎ tile: tapping it pushes the Draw screen for the current folder [here]. */
@Composable
fun SideEnd(
    nav: Nav,
    here: String,
    typo: ReaderTypography,
) {
    val tile = Modifier.fillMaxWidth().tileCard()
    // The click lambda is remembered against nav and here, so recompositions reuse it and a
    // new one is built only when either changes.
    val open = remember(nav, here) { { nav.push(Screen.Draw(folder = here)) } }
    val padV = rowPadV * 0.7f
    Box(
        Modifier.then(tile.noRippleClickable(onClick = open))
            .padding(horizontal = 0.dp, vertical = padV),
        contentAlignment = Alignment.Center,
    ) {
        T(text = "\u270e", size = typo.title, maxLines = 1)
    }
}
