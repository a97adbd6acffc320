/*
 * Key function that returns null for any item it is given.
 */
package com.syvefen.readersnotes.ui

object NotesDefaultKey : Function1<Any?, Nothing?> {
	override fun invoke(item: Any?): Nothing? = null
}
