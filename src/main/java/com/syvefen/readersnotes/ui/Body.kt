/*
 * Holds a note body as an observable list of parts that mirrors a real text: lines that
 * Pictures.nameOf recognises become picture parts, and runs of other lines become editable words
 * parts. set splits a whole text into parts and places the cursor, while text() and starts()
 * rebuild the real text and each part's offset from the list. insertLine, remove and replace all
 * rebuild the real text, change it and call set again, so every part is rebuilt; insertWords edits
 * the current words part in place.
 */
package com.syvefen.readersnotes.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Pictures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A body as a run of parts — words and pictures in order. Each picture comes from a marker
 * line of the real text; the words between them are kept as typed.
 */
class Body(text: String, cursor: Int = Int.MAX_VALUE) {
    sealed class Part
    // `counts` is whether the part adds to the real text: it is real, or has been typed into
    class Words(text: String, val real: Boolean) : Part() {
        var value by mutableStateOf(TextFieldValue(text))
        val focus = FocusRequester()
        /**
         * An unreal empty part adds no line to text(), so the empty slots around pictures do not
         * become blank lines.
         */
        val counts: Boolean get() = real || value.text.isNotEmpty()
    }
    // `line` keeps the marker line exactly as it was written
    class Pic(val name: String, val line: String) : Part()

    val parts = mutableStateListOf<Part>()
    /**
     * The index into parts of the part holding the cursor; set always points it at a Words part.
     */
    var at by mutableStateOf(0)

    init { set(text, cursor) }

    /** The real text: one line per picture, joined with the words parts that count. */
    fun text(): String = parts.filter { it !is Words || it.counts }.joinToString("\n") {
        when (it) {
            is Pic -> it.line
            is Words -> it.value.text
        }
    }

    /** Where each part starts in [text] — the offsets the real text addresses by. */
    private fun starts(): IntArray {
        val out = IntArray(parts.size)
        var n = 0
        var first = true
        parts.forEachIndexed { i, part ->
            val counts = part !is Words || part.counts
            // Example: parts Words("ab"), Pic "[x]", Words("c") give 0, 3 and 7, matching
            // "ab\n[x]\nc". A part that does not count still gets the offset it would have after a
            // newline.
            out[i] = if (first) n else n + 1
            if (counts) { if (!first) n += 1; n += if (part is Pic) part.line.length else (part as Words).value.text.length; first = false }
        }
        return out
    }

    /** The cursor in the real text, kept inside it — only words parts have one; elsewhere the end. */
    fun cursor(): Int {
        val w = parts.getOrNull(at) as? Words ?: return text().length
        // The end of the selection is taken, and the part's start shifts it into real-text
        // offsets.
        return (starts()[at] + w.value.selection.max).coerceIn(0, text().length)
    }

    /** Re-split a new real text: one picture part per marker line and one words part per run
     * between them (an empty, unreal one where there is no run), and the last words part
     * starting at or before [cursor] gets it mapped into it. */
    fun set(text: String, cursor: Int) {
        val out = mutableListOf<Part>()
        val words = ArrayList<String>()
        var any = false
        // flush is only ever called with true, so an empty unreal words part sits before, between
        // and after pictures. There is therefore always at least one Words part, and the first{}
        // fallback below cannot fail.
        fun flush(new: Boolean) {
            if (any) out.add(Words(words.joinToString("\n"), true))
            else if (new) out.add(Words("", false))
            words.clear()
            any = false
        }
        for (line in text.split("\n")) {
            val name = Pictures.nameOf(line)
            if (name != null) { flush(true); out.add(Pic(name, line)) }   // a picture always stands alone
            else { words.add(line); any = true }
        }
        flush(true)
        parts.clear(); parts.addAll(out)
        val starts = starts()
        // The cursor goes to the last words part starting at or before it, or to the first words
        // part if there is none. Its offset inside that part is then clamped to the part's length.
        val i = parts.indices.lastOrNull { parts[it] is Words && starts[it] <= cursor }
            ?: parts.indices.first { parts[it] is Words }
        val w = parts[i] as Words
        w.value = w.value.copy(selection = TextRange((cursor - starts[i]).coerceIn(0, w.value.text.length)))
        at = i
    }

    fun insertLine(line: String) {
        // withLine returns the new text and the offset just past the inserted line, and set maps
        // that offset back into a part.
        val at = withLine(text(), cursor(), line)
        set(at.first, at.second)
    }

    /** Take a part out and put the cursor just before where it started. */
    fun remove(index: Int) {
        // Offsets are taken before removal, so starts[index] is the removed part's start.
        // Subtracting one lands before the newline that preceded it, and coerceAtLeast keeps the
        // result at zero or above. After an empty slot (another picture before it, or the text's
        // start) that newline ends the earlier picture, so the cursor stays where the part began.
        val starts = starts()
        val slotBefore = (parts.getOrNull(index - 1) as? Words)?.counts == false
        parts.removeAt(index)
        set(text(), if (slotBefore) starts[index] else starts[index].coerceAtLeast(1) - 1)
    }

    /** Every line naming picture [old] rewritten as the line for [new]. */
    fun replace(old: String, new: String) {
        // The cursor is kept as the same number and is not shifted when rewritten lines change
        // length.
        val cursor = cursor()
        set(text().split("\n").joinToString("\n") { if (Pictures.nameOf(it) == old) Pictures.line(new) else it }, cursor)
    }

    /** Put [words] in place of the selection, padded with spaces where needed, and the
     * cursor after it. */
    fun insertWords(words: String) {
        val w = parts.getOrNull(at) as? Words ?: return
        val text = w.value
        val head = text.text.substring(0, text.selection.min)
        val tail = text.text.substring(text.selection.max)
        // A space is added only between two non-whitespace characters. Example: head "hello",
        // words "x", tail "world" gives "hello x world", with the cursor after "x ".
        val lead = when { head.isEmpty() || head.last().isWhitespace() -> ""; else -> " " }
        val body = "$head$lead$words${
            when { tail.isEmpty() || tail.first().isWhitespace() -> ""; else -> " " }
        }"
        w.value = TextFieldValue("$body$tail", TextRange(body.length))
    }

    companion object {
        /** Put [line] on a line of its own at [at] in [text]; returns the new text and the
         * offset just after the line. */
        fun withLine(text: String, at: Int, line: String): Pair<String, Int> {
            // Example: text "ab", at 1, line "L" gives "a\nL\nb" and offset 4, the start of "b".
            // With nothing after the line, the offset is one past the end of the text.
            var head = text.substring(0, at.coerceIn(0, text.length))
            var rest = text.substring(head.length)
            if (head.isNotEmpty() && !head.endsWith("\n")) head += "\n"
            rest = when {
                rest.isEmpty() -> ""
                !rest.startsWith("\n") -> "\n$rest"
                else -> rest
            }
            val body = head + line + rest
            return body to head.length + line.length + 1
        }
    }
}

/*
 * Shows one stored picture in a note row. It measures the row's width in pixels and decodes the
 * file at that width on the IO dispatcher. It reloads whenever the store's picture tick changes. A
 * decoded bitmap is drawn at its own aspect ratio, and its width is capped by the row and by
 * screen height. Otherwise a fixed-height bordered box holds the missing-picture label. Both
 * branches pass taps to onTap.
 */
/** A stored picture, sized by its aspect ratio and never cropped; a placeholder box when it can't be loaded. */
@Composable
fun PictureView(app: App, name: String, onTap: () -> Unit) {
    val colors = LocalColors.current
    // A new tick restarts the load below, so a picture that arrives after the first composition
    // replaces the placeholder.
    val arrived by app.store.pictureTick.collectAsState()
    BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 8.dp)) {
        // Width after padding, in pixels. It is both the decode size and a load key, so a width
        // change reloads.
        val px = with(LocalDensity.current) { maxWidth.roundToPx() }
        // Loaded off the main thread.
        val bitmap by produceState<Bitmap?>(null, name, arrived, px) {
            value = withContext(Dispatchers.IO) { Pictures.load(app.store.filesDir, name, px) }
        }
        // The local copy lets the null check smart-cast, which the delegated property can't.
        val decoded = bitmap
        if (decoded != null) {
            // Clamping the height to 1 avoids dividing by zero, so a 1200×800 bitmap gives 1.5.
            val aspect = decoded.width.toFloat() / decoded.height.coerceAtLeast(1)
            // With a screen 800dp tall and aspect 1.5, the cap is 660dp, so a 360dp row wins. At
            // aspect 0.5 the width is 220dp, so the height stays at 440dp.
            val width = minOf(maxWidth, LocalConfiguration.current.screenHeightDp.dp * 0.55f * aspect)
            Image(
                decoded.asImageBitmap(), null,
                Modifier.width(width).aspectRatio(aspect).border(1.dp, colors.rule).noRippleClickable(onClick = onTap),
                contentScale = ContentScale.Fit,
            )
        } else Box(
            Modifier.fillMaxWidth().height(96.dp).border(1.dp, colors.rule).noRippleClickable(onClick = onTap),
            contentAlignment = Alignment.Center,
        ) { Small(stringResource(R.string.picture_missing)) }
    }
}
