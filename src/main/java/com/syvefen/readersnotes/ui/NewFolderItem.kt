/*
 * Renders the new-folder row of a lazy list through FolderRow with the localized title. Clicking
 * it only sets creating to true.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.syvefen.readersnotes.R

@Composable @Suppress("FunctionName")
internal fun LazyItemScope.NewFolderItem(creating: MutableState<Boolean>) {
    val title = stringResource(R.string.new_folder)
    FolderRow(title, null, false, true, onClick = { creating.value = true })
}
