package com.syvefen.readersnotes.ui

/** A row in a dropdown menu. */
data class MenuItem(
    val label: String,
    val secondary: String? = null,
    val action: () -> Unit,
)
