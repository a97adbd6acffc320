/*
 * Declares a contract for checking, reading, writing, deleting and listing remote files addressed
 * by URL strings, in both text and byte forms. Every method may throw IOException or
 * IllegalAccessException, and only etagOf and list also declare XmlPullParserException, so callers
 * of those two must handle it as well.
 */
package com.syvefen.readersnotes.sync

import java.io.IOException
import org.xmlpull.v1.XmlPullParserException

interface Dav {
    @Throws(IOException::class, IllegalAccessException::class)
    fun exists(url: String): Boolean

    @Throws(IOException::class, IllegalAccessException::class)
    fun getOrNull(url: String): String?

    @Throws(IOException::class, IllegalAccessException::class)
    fun get(url: String): String

    @Throws(IOException::class, IllegalAccessException::class, XmlPullParserException::class)
    fun etagOf(url: String): String?

    @Throws(IOException::class, IllegalAccessException::class)
    fun put(url: String, text: String, ifMatch: String? = null): String?

    @Throws(IOException::class, IllegalAccessException::class)
    fun delete(url: String)

    @Throws(IOException::class, IllegalAccessException::class)
    fun mkcol(url: String)

    @Throws(IOException::class, IllegalAccessException::class, XmlPullParserException::class)
    fun list(folderUrl: String): List<RemoteFile>

    /**
     * Unlike put, this takes a mime type and returns nothing.
     */
    @Throws(IOException::class, IllegalAccessException::class)
    fun putBytes(url: String, bytes: ByteArray, mime: String)

    /**
     * Null when there is no such file.
     */
    @Throws(IOException::class, IllegalAccessException::class)
    fun getBytes(url: String): ByteArray?
}
