/*
 * Checks Tags' text rules on plain strings: finding tags, normalising a typed tag, adding a tag to
 * or removing one from a note's text, and counting tag use across notes.
 */
package com.syvefen.readersnotes.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class TagsTest {

    @Test
    fun ofFindsLowercaseTagsWithLettersOnce() {
        // Tags are lowercased and listed once in first-seen order. #273 has no letter, "#a-b-"
        // loses its trailing dash, and a lone # is not a tag.
        assertEquals(listOf("napoli", "a-b", "x_1"), Tags.of("#Napoli #273 and #a-b- #NAPOLI #x_1 # ;"))
    }

    @Test
    fun cleanNormalisesOrRefuses() {
        // "#Self Care!" loses the # and the !, and its space becomes a dash.
        assertEquals("self-care", Tags.clean("#Self Care!"))
        assertNull(Tags.clean("#273"))
        assertNull(Tags.clean("  !! "))
    }

    @Test
    fun addJoinsATrailingTagLineOrStartsOne() {
        assertEquals("#work", Tags.add("  ", "Work"))
        // A trailing line of tags gets the new tag appended, and the final newline goes.
        assertEquals("Milk\n\n#home #work", Tags.add("Milk\n\n#home\n", "work"))
        assertEquals("Milk\n\n#work", Tags.add("Milk", "#work"))
        // A tag already present, in any case, leaves the text unchanged.
        assertEquals("Milk #work", Tags.add("Milk #work", "WORK"))
    }

    @Test
    fun removeTakesEveryOccurrenceAndItsBlanks() {
        assertEquals("Milk and eggs", Tags.remove("Milk #Shop and #shop eggs", "shop"))
        // A line left empty by the removal goes, together with its trailing spaces.
        assertEquals("Title\nbody", Tags.remove("Title\n#shop  \nbody", "shop"))
        assertEquals("", Tags.remove("#shop", "shop"))
    }

    @Test
    fun countOrdersByUseThenName() {
        // The order is by count descending, then by name: b is in all three texts, a and c in one
        // each.
        assertEquals(
            listOf("b" to 3, "a" to 1, "c" to 1),
            Tags.count(sequenceOf("#c #b", "#b #a", "#b")),
        )
    }
}
