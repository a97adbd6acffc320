/*
 * Key function that ignores its argument and always returns null.
 */
package com.syvefen.readersnotes.ui

private object FolderItemNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
