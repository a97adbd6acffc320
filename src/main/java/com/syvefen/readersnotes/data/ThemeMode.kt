/*
 * Eleven theme choices, declared in order, so DARK has ordinal 0 and NATURE ordinal 10.
 */
package com.syvefen.readersnotes.data

enum class ThemeMode { DARK, LIGHT, SYSTEM, LAVANDE, SAUGE, NORDIQUE, TERRACOTTA, COQUETTE, MILITANTE, TORRIDE, NATURE }
