/*
 * Keeps screen history in a Compose state list, so anything reading current recomposes on push and
 * pop. The bottom Screen.Notes entry is never removed, because pop and home stop at one item.
 */
package com.syvefen.readersnotes.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Screen history.
 */
class Nav {
    val stack = mutableStateListOf<Screen>(Screen.Notes)
    var version by mutableIntStateOf(0)
    val current get() = stack.last()
    fun push(s: Screen) { stack.add(s) }
    fun pop() { if (stack.size > 1) stack.removeAt(stack.size - 1) }
    fun home() { while (stack.size > 1) stack.removeAt(stack.size - 1) }

    var wantDictate by mutableStateOf(false)
    var cursor: Pair<String, Int>? = null
    var drawing: String? = null
}
