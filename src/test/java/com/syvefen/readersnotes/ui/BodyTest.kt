package com.syvefen.readersnotes.ui

import androidx.compose.ui.text.TextRange
import com.syvefen.readersnotes.data.Pictures
import org.junit.Assert.assertEquals
import org.junit.Test

class BodyTest {
    private val x = Pictures.line("x.png")
    private val y = Pictures.line("y.jpg")

    private fun kinds(b: Body) = b.parts.joinToString(" ") { if (it is Body.Pic) "[${it.name}]" else "'${(it as Body.Words).value.text}'" }

    @Test
    fun splitsTextAndPlacesTheCursor() {
        // words, picture, words: the text comes back as it was, the cursor in the part it points into
        val b = Body("ab\n$x\nc", 1)
        assertEquals("'ab' [x.png] 'c'", kinds(b))
        assertEquals("ab\n$x\nc", b.text())
        assertEquals(0, b.at)
        assertEquals(1, b.cursor())
        b.set(b.text(), b.text().length)
        assertEquals(2, b.at)
        assertEquals(b.text().length, b.cursor())
        // pictures alone get empty words parts around them that add no lines; the default cursor is the end
        val p = Body("$x\n$y")
        assertEquals("'' [x.png] '' [y.jpg] ''", kinds(p))
        assertEquals("$x\n$y", p.text())
        assertEquals(4, p.at)
        // typing into an empty part makes it count
        (p.parts[0] as Body.Words).value = (p.parts[0] as Body.Words).value.copy("hi")
        assertEquals("hi\n$x\n$y", p.text())
        // an empty text is one empty part
        assertEquals("''", kinds(Body("")))
        assertEquals("", Body("").text())
    }

    @Test
    fun editsKeepTextAndCursorInStep() {
        val b = Body("abc", 1)
        b.insertLine(x)
        assertEquals("a\n$x\nbc", b.text())
        assertEquals("a\n$x\n".length, b.cursor())
        b.replace("x.png", "z.png")
        assertEquals("a\n${Pictures.line("z.png")}\nbc", b.text())
        b.remove(1)
        assertEquals("a\nbc", b.text())
        assertEquals(1, b.cursor())
        // words go in at the cursor with a space on each side only where needed
        b.set("hello world", 5)
        b.insertWords("big")
        assertEquals("hello big world", b.text())
        assertEquals(9, b.cursor())
        val w = b.parts[0] as Body.Words
        w.value = w.value.copy(selection = TextRange(6, 15))
        b.insertWords("one")
        assertEquals("hello one", b.text())
        b.set("a ", 2)
        b.insertWords("b")
        assertEquals("a b", b.text())
        assertEquals("L" to 2, Body.withLine("", 0, "L"))
        assertEquals("ab\nL" to 5, Body.withLine("ab", 9, "L"))
        assertEquals("L\nab" to 2, Body.withLine("ab", 0, "L"))
        assertEquals("a\nL\nb" to 4, Body.withLine("a\nb", 2, "L"))
    }
}
