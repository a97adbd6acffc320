/*
 * Defines an exception type that carries nothing but its message text.
 */
package com.syvefen.readersnotes

class Said(message: String) : Exception(message)
