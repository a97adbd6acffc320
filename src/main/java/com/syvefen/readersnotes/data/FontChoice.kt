/*
 * Declares the three font choices, SERIF, SANS and MONO, as an enum.
 */
package com.syvefen.readersnotes.data

enum class FontChoice { SERIF, SANS, MONO }
