/*
 * Maps an index to key(items[index]); an index outside items throws.
 */
package com.syvefen.readersnotes.ui

class TagsScreenItemKey(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = key(items[index])
}
