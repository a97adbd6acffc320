package com.syvefen.readersnotes.ui

/** Flags for a card's start and end edges. */
data class CardEdges(val start: Boolean = true, val end: Boolean = true)
