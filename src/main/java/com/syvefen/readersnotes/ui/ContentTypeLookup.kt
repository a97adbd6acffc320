/*
 * Maps a list index to a content type by passing items[index] to contentType.
 */
package com.syvefen.readersnotes.ui

@Suppress("FunctionName")
private class ContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
