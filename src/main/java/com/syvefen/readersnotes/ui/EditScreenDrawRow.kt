/*
 * Offers a Draw row on the edit screen, styled at title size, whose tap hands the note and body to
 * editScreenDraw.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.R

@Composable
fun EditScreenDrawRow(typo: ReaderTypography, nav: Nav, id: String, body: Body) {
    TextRow(stringResource(R.string.draw), textSize = typo.title) {
        editScreenDraw(nav, id, body)
    }
}
