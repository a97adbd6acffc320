package com.syvefen.readersnotes.data

/**
 * This string as one URL path segment: UTF-8, percent-encoded, only the unreserved characters
 * (letters, digits, "-._~") left as they are. "Reader's Books" gives "Reader%27s%20Books".
 */
fun String.encodeSegment(): String = buildString {
    for (b in this@encodeSegment.toByteArray(Charsets.UTF_8)) {
        val c = (b.toInt() and 0xff).toChar()
        if (c in 'A'..'Z' || c in 'a'..'z' || c in '0'..'9' || c in "-._~") append(c)
        else append('%').append("%02X".format(c.code))
    }
}
