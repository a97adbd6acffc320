/*
 * Draws the note's field with a prompt placed beneath it, choosing between a speaking prompt and a
 * writing prompt.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.R

// Decoration for the note's text field: shows a hint while the only block is empty.
@Composable
fun EditScreenHintBox(
    empty: Boolean,
    lonely: Boolean,
    live: DictateService.Live,
    id: String,
    typo: ReaderTypography,
    colors: ReaderColors,
    canvas: @Composable () -> Unit
) {
    Box(Modifier) {
        // Both flags must hold, so an empty block that sits beside other blocks shows no prompt.
        if (empty && lonely) {
            // The speak prompt shows only while recording is live for this same note; recording
            // for another note still shows the write prompt.
            T(
                if (live.recording && live.noteId == id) stringResource(R.string.speak_here) else stringResource(R.string.write_here),
                size = typo.title, color = colors.dim,
                textAlign = TextAlign.Start
            )
        }
        // Box stacks its children in order, so canvas is drawn after the prompt and sits over it.
        canvas()
    }
}
