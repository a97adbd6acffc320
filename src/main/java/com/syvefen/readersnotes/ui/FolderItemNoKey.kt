/*
 * Key function that ignores its argument and always returns null.
 */
package com.syvefen.readersnotes.ui

private object FolderItemNoKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
