/*
 * Maps an index to contentType(items[index]), so content types are read by position.
 */
package com.syvefen.readersnotes.ui

class TagsScreenItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>
) : Function1<Int, Any?> {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
