/*
 * Declares the two alignment choices, LEFT and CENTER, as an enum.
 */
package com.syvefen.readersnotes.data

enum class Align { LEFT, CENTER }
