/*
 * Ignores its argument and always returns null.
 */
package com.syvefen.readersnotes.ui

/** default content type for [LazyListScope.items]: none. */
private object NotesItemsDefaultKey : ((Any?) -> Any?) {
    override fun invoke(item: Any?): Any? = null
}
