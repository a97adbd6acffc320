/*
 * Renders the tags entry of the folders list as a row showing the tags count; a tap pushes the
 * tags screen.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.R

internal class FoldersTagsItem(private val tags: Int, private val nav: Nav) {
    @Composable
    fun LazyItemScope.Content() {
        val title = stringResource(R.string.tags)
        FolderRow(title, tags, false, false, true, null) {
            nav.push(Screen.Tags)
        }
    }
}
