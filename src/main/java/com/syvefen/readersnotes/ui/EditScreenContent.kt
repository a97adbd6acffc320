/*
 * Shows a start-aligned placeholder under the editor content while the note is empty. The hint
 * asks to speak when a recording is live for this same note id, and asks to write otherwise.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign

import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.R

@Composable
private fun EditScreenContent(
    empty: Boolean,
    live: DictateService.Live,
    id: String,
    typo: ReaderTypography,
    colors: ReaderColors,
    inner: @Composable () -> Unit,
) {
    Box(contentAlignment = Alignment.TopStart) {
        if (empty) T(
            stringResource(if (live.recording && live.noteId == id) R.string.speak_here else R.string.write_here),
            size = typo.title, color = colors.dim, textAlign = TextAlign.Start,
        )
        // Drawn after the hint, so the editor sits above it in the Box.
        inner()
    }
}
