/*
 * encodeSegment escapes a path segment: the apostrophe, space and slash become %-codes, and é
 * becomes its UTF-8 bytes.
 */
package com.syvefen.readersnotes.data

import org.junit.Assert.assertEquals
import org.junit.Test

class SegmentTest {
    @Test
    fun encodeSegment() {
        assertEquals("Reader%27s%20Books%2Fcaf%C3%A9_1.txt", "Reader's Books/café_1.txt".encodeSegment())
    }
}
