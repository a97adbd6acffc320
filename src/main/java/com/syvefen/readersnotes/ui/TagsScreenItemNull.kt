/*
 * The argument is ignored, so every item maps to the same content type.
 */
package com.syvefen.readersnotes.ui

/**
 * Default content type for lazy list items: always null.
 */
object TagsScreenItemNull : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?): Nothing? = null
}
