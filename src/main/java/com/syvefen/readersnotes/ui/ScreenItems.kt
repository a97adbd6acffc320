/*
 * Keeps the empty-tags list item as one object-level lambda, created once and shared by every list
 * that uses it.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.R

/**
 * Internal, so only code in this module can reach the lambda.
 */
internal object ScreenItems {
    // List item shown when there are no tags.
    val noTagsItem: @Composable LazyItemScope.() -> Unit = {
        Small(stringResource(R.string.no_tags), Modifier.padding(horizontal = rowPadH, vertical = rowPadV), maxLines = 6)
    }
}
