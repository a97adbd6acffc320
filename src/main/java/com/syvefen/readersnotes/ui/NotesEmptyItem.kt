/*
 * Shows a small padded message whose text depends on whether a search query is present.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.R

@Composable
fun LazyItemScope.ListEmpty(query: MutableState<String>) {
    Small(
        stringResource(if (query.value.isBlank()) R.string.empty else R.string.nothing_found),
        Modifier.padding(horizontal = rowPadH, vertical = rowPadV),
    )
}
