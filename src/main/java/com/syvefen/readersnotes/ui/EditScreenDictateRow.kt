/*
 * Shows a note's dictation row with its current status line.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.Composable
import com.syvefen.readersnotes.DictateService

@Composable
fun EditScreenDictateRow(id: String, live: DictateService.Live) {
    // This note's own status comes first; otherwise the service message is used, and an empty
    // message becomes null.
    val status = dictationStatus(id) ?: live.message.takeIf { it.isNotEmpty() }
    DictateRow(status) { id }
}
