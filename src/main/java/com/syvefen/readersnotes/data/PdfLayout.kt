/*
 * Turns a note's text into a heading plus a run of word and picture blocks, fits pictures into the
 * printable area, splits a paragraph's laid-out lines into page chunks, and builds the export file
 * name from the heading. The functions share no state and can be called in any order. Picture
 * markers are recognised through Pictures.isLine and Pictures.nameOf. splitLines works on line
 * positions that the caller has already measured.
 */
package com.syvefen.readersnotes.data

/**
 * The layout decisions of the PDF export: how the note is cut into blocks and pages, how
 * pictures are sized on paper and what the exported file is called.
 */
object PdfLayout {

    sealed class Block {
        data class Words(val text: String) : Block()
        data class Pic(val name: String) : Block()
    }

    /** The note, cut into the things the PDF actually prints. */
    data class Doc(val heading: String, val blocks: List<Block>)

    /**
     * Cut [text] into its printable blocks. A picture's marker becomes a [Block.Pic] of its
     * own; the lines between pictures become [Block.Words], skipped when they hold nothing.
     *
     * The first line that is neither blank nor a picture marker is the heading, and is not
     * repeated in the body.
     */
    fun doc(text: String): Doc {
        val lines = text.replace("\r\n", "\n").split("\n")
        /**
         * This is -1 when every line is blank or a picture marker, and then the heading is empty.
         */
        val headline = lines.indexOfFirst { it.isNotBlank() && !Pictures.isLine(it) }
        val heading = if (headline < 0) "" else lines[headline].trim()

        val blocks = mutableListOf<Block>()
        val words = StringBuilder()
        /**
         * Records whether any line has been added since the last flush, so a newline goes only
         * between lines and flush knows there is text to check.
         */
        var any = false

        fun flush() {
            if (any) {
                // Drop the leading blank lines before the words.
                val s = words.toString().replace(Regex("^(?:[ \\t]*\\n)+"), "").trimEnd()
                if (s.isNotEmpty()) blocks += Block.Words(s)
            }
            words.clear()
            any = false
        }

        lines.forEachIndexed { i, l ->
            if (i == headline) return@forEachIndexed  // the heading is printed once
            val pic = Pictures.nameOf(l)
            if (pic != null) {
                flush()
                blocks += Block.Pic(pic)
            } else {
                if (any) words.append('\n')
                words.append(l)
                any = true
            }
        }
        flush()
        return Doc(heading, blocks)
    }

    /**
     * Scale a picture to the full [maxW] without changing its shape; if that makes it taller
     * than [maxH], scale it to [maxH] instead.
     *
     * A picture without a usable size gets the whole width and no height.
     */
    fun pictureSize(w: Int, h: Int, maxW: Float, maxH: Float): Pair<Float, Float> {
        if (w <= 0 || h <= 0) return maxW to 0f
        val height = maxW * h / w
        // With w=400, h=300, maxW=500 and maxH=300, the full-width height is 375. That is more
        // than 300, so the result is 400 to 300.
        return if (height > maxH) (w * maxH / h) to maxH else maxW to height
    }

    /**
     * Cut one paragraph's lines ([tops]/[bottoms], top-down) into page chunks.
     *
     * [firstRoom] is what is left on the CURRENT page; every later chunk gets [pageRoom].
     * A line too tall even for a whole page gets a chunk to itself.
     *
     * An empty range means nothing fit in the room left on the current page, so the lines
     * continue on the next one.
     */
    fun splitLines(
        tops: FloatArray,
        bottoms: FloatArray,
        firstRoom: Float,
        pageRoom: Float,
    ): List<IntRange> {
        val n = tops.size
        val out = mutableListOf<IntRange>()
        var i = 0
        var roomLeft = firstRoom
        while (i < n) {
            var j = i
            // Each line's bottom is measured from the top of the chunk's first line, so the gaps
            // between lines count against the room.
            while (j < n && bottoms[j] - tops[i] <= roomLeft) j++
            if (j == i) {
                // Only a partly used page gets the empty range. Forcing a single line when a full
                // page can't hold it stops the loop from emitting empty ranges forever.
                if (roomLeft < pageRoom) {
                    out += IntRange.EMPTY
                    roomLeft = pageRoom
                    continue
                }
                j = i + 1
            }
            // With tops 0, 20, 40, bottoms 20, 40, 60, firstRoom 30 and pageRoom 50, the result is
            // 0..0 and then 1..2.
            out += i until j
            i = j
            roomLeft = pageRoom
        }
        return out
    }

    /**
     * A file name built from the note's heading. Characters the file system refuses
     * (`/`, `:`, `|`, control characters...) are replaced, the gaps they leave collapsed,
     * and the length capped; an empty result falls back to a plain name.
     */
    fun fileName(title: String): String {
        val cleaned = cleanName(title)
        return if (cleaned.isEmpty()) "readers-notes.pdf" else "readers-notes-$cleaned.pdf"
    }

    /** [title] as a file name's stem: refused characters replaced, gaps collapsed, length capped. */
    fun cleanName(title: String): String = title
        .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .trim('.')
        .take(60)
        .trim()
}
