/*
 * Checks PdfLayout's pure layout rules without Android drawing. A note's text becomes a heading
 * and a list of word and picture blocks. Measured line positions are grouped into page-sized
 * chunks. A picture is scaled into a box, and the export file name is built from a title.
 */
package com.syvefen.readersnotes.data

import com.syvefen.readersnotes.data.PdfLayout.Block
import org.junit.Assert.assertEquals
import org.junit.Test

class PdfLayoutTest {

    @Test
    fun docTakesTheHeadingOnceAndCutsAtPictures() {
        // The heading is the first word line, taken once. Picture lines cut the rest into blocks,
        // blanks between pictures make no empty block, CRLF is accepted and "last  " loses its
        // trailing spaces.
        val doc = PdfLayout.doc("\n![](.pictures/a.png)\r\nTitle\n\nfirst\n![](.pictures/b.jpg)\n  \n![](.pictures/c.webp)\nlast  ")
        assertEquals("Title", doc.heading)
        assertEquals(
            listOf(Block.Pic("a.png"), Block.Words("first"), Block.Pic("b.jpg"), Block.Pic("c.webp"), Block.Words("last")),
            doc.blocks,
        )
        assertEquals("", PdfLayout.doc("![](.pictures/a.png)").heading)
    }

    @Test
    fun splitLinesFillsPagesWithWholeLines() {
        val tops = floatArrayOf(0f, 20f, 40f)
        val bottoms = floatArrayOf(20f, 40f, 60f)
        assertEquals(listOf(0..0, 1..2), PdfLayout.splitLines(tops, bottoms, 30f, 50f))
        // Nothing fits in what is left of the page: an empty chunk turns the page first.
        assertEquals(listOf(IntRange.EMPTY, 0..1, 2..2), PdfLayout.splitLines(tops, bottoms, 10f, 40f))
        // A line taller than a page gets a chunk of its own.
        assertEquals(listOf(0..0), PdfLayout.splitLines(floatArrayOf(0f), floatArrayOf(90f), 50f, 50f))
    }

    @Test
    fun pictureSizeKeepsTheShapeInsideTheBox() {
        // 800×400 in 500×300 scales by 0.625 to 500×250, while 400×300 fills the height at scale
        // 1.
        assertEquals(500f to 250f, PdfLayout.pictureSize(800, 400, 500f, 300f))
        assertEquals(400f to 300f, PdfLayout.pictureSize(400, 300, 500f, 300f))
        // A zero width gives full box width and zero height.
        assertEquals(500f to 0f, PdfLayout.pictureSize(0, 300, 500f, 300f))
    }

    @Test
    fun fileNameDropsWhatFileSystemsRefuse() {
        // " a/b:: c. " becomes "a b c" after the prefix.
        assertEquals("readers-notes-a b c.pdf", PdfLayout.fileName(" a/b:: c. "))
        // When nothing is left, the name has no dash.
        assertEquals("readers-notes.pdf", PdfLayout.fileName("..//"))
        // A title of 80 characters is cut to 60.
        assertEquals(60 + "readers-notes-.pdf".length, PdfLayout.fileName("x".repeat(80)).length)
    }
}
