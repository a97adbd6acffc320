package com.syvefen.readersnotes.data

object Palettes {
    /** The theme after [mode], in ThemeMode order, wrapping round. */
    fun next(mode: ThemeMode): ThemeMode = ThemeMode.entries[(mode.ordinal + 1) % ThemeMode.entries.size]
}
