/*
 * Renders a new-folder row with no count in the folders list; a tap does nothing but set the
 * shared creating flag.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.R

private class FoldersNewFolderItem(private val creating: MutableState<Boolean>) {
    @Composable
    fun LazyItemScope.Content() {
        val label = stringResource(R.string.new_folder)
        FolderRow(label, null, false, true, false, null) {
            // Every composable that reads creating recomposes on this write.
            creating.value = true
        }
    }
}
