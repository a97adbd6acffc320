/*
 * Key function that returns null for every item it is given.
 */
package com.syvefen.readersnotes.ui

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
