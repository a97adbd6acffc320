/*
 * Checks Pictures' string rules. A picture line is a whole line of markdown image syntax pointing
 * into .pictures/, and names read from it must have an accepted extension and no path step.
 */
package com.syvefen.readersnotes.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PicturesTest {

    @Test
    fun lineHelpersReadAndWriteOnlyWholePictureLines() {
        // Alt text and outer spaces are allowed, and the name keeps its case.
        assertEquals("a-1.PNG", Pictures.nameOf("  ![x](.pictures/a-1.PNG) "))
        // A reference inside other words is not a picture line.
        assertNull(Pictures.nameOf("see ![](.pictures/a.png)"))
        assertNull(Pictures.nameOf("![](.pictures/a.gif)"))
        assertNull(Pictures.nameOf("![](.pictures/../a.png)"))
        assertEquals("b.jpg", Pictures.nameOf(Pictures.line("b.jpg")))
        val text = "T\n![](.pictures/b.jpg)\nx\n![](.pictures/a.png)\n![](.pictures/b.jpg)"
        // Each name appears once, in first-seen order.
        assertEquals(listOf("b.jpg", "a.png"), Pictures.of(text))
        // Picture lines are removed whole, leaving no blank lines.
        assertEquals("T\nx", Pictures.plain(text))
    }

    @Test
    fun namesTellDrawingsAndTypes() {
        // The name made by newName tells whether it is a drawing.
        assertTrue(Pictures.isDrawing(Pictures.newName(true)))
        assertFalse(Pictures.isDrawing(Pictures.newName(false)))
        assertEquals("image/png", Pictures.mimeOf("a.PNG"))
        assertEquals("image/webp", Pictures.mimeOf("a.webp"))
        // A name without a known extension gets JPEG.
        assertEquals("image/jpeg", Pictures.mimeOf("noext"))
    }
}
