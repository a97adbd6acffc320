/*
 * Draws a tag picker sheet pinned to the bottom of the caller's Box, with a title, a scrolling
 * list of every tag, a new-tag row and a Done row. Each tag is marked filled or hollow by whether
 * it is in own. Tapping a tag passes own, onText, current and that tag to tagPickerSet. The
 * new-tag row only sets the shared naming state, which the caller acts on. The tiles flag picks an
 * inset rounded card or a full-width panel.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.R

internal class TagPickerContent(
    private val thisBox: BoxScope,
    private val tiles: Boolean,
    private val colors: ReaderColors,
    private val onDismiss: () -> Unit,
    private val all: List<String>,
    private val own: List<String>,
    private val onText: (String) -> Unit,
    private val current: MutableState<String>,
    private val naming: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // Order matters here: padding before clip insets the card from the screen edges, and clip
        // before background makes the fill follow the rounded top corners.
        val tagTile = with(thisBox) { Modifier.align(Alignment.BottomCenter) }
            .fillMaxWidth()
            .then(
                if (tiles) Modifier
                    .padding(horizontal = tileGap)
                    .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)) else Modifier
            )
            .background(if (tiles) colors.tile else colors.bg)
        Column(
            tagTile
                // Taps on the sheet itself do nothing
                .noRippleClickable { }
                .windowInsetsPadding(WindowInsets.navigationBars)
        ) {
            if (tiles) {
                Spacer(Modifier.height(10.dp))
            } else {
                Rule(color = colors.fg)
            }
            Small(
                stringResource(R.string.tags),
                Modifier.padding(horizontal = rowPadH).padding(
                    top = 14.dp,
                    bottom = 2.dp
                ),
                maxLines = 1
            )
            Column(
                Modifier.weight(1.0f, false).verticalScroll(rememberScrollState())
            ) {
                all.forEach {
                    TextRow(
                        (if (own.contains(it)) "●" else "○") + " #$it",
                        onClick = { tagPickerSet(own, onText, current, it) }
                    )
                }
                TextRow(
                    stringResource(R.string.new_tag),
                    onClick = { naming.value = true }
                )
            }
            if (tiles) {
                SheetRule()
            } else {
                Rule(Modifier.padding(vertical = 6.dp))
            }
            TextRow(
                stringResource(R.string.done),
                textSize = LocalTypo.current.title,
                onClick = onDismiss
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}
