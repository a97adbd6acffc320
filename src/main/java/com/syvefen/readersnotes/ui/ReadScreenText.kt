/*
 * Draws a note's text as one full-width BasicText with rowPadH side padding and 14 dp vertical
 * padding, coloured with the reader's foreground and using its title size, weight and family.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/** the text body: one plain text block in the reader's colours and type */
private class ReadScreenText(
    private val text: String,
    private val colors: ReaderColors,
    private val typo: ReaderTypography,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Line height is 1.45 times the title size, so a 20 sp title gives 29 sp lines; no
        // maxLines is set, so the text wraps without a line limit.
        BasicText(
            text = text, modifier = Modifier.fillMaxWidth()
                .padding(horizontal = rowPadH, vertical = 14.dp),
            style = TextStyle(
                color = colors.fg,
                fontSize = typo.title,
                fontWeight = typo.weight,
                fontFamily = typo.family,
                lineHeight = typo.title * 1.45f,
            ),
        )
    }
}
