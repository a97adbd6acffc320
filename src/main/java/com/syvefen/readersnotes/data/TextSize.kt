/*
 * Three size choices, declared in order, so SMALL has ordinal 0 and LARGE ordinal 2.
 */
package com.syvefen.readersnotes.data

enum class TextSize { SMALL, MEDIUM, LARGE }
