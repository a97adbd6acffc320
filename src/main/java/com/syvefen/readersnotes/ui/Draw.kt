/*
 * Lets the user draw with a pen or eraser on a bitmap, either a new white sheet or a mutable copy
 * of an existing picture, and saves the result when leaving. Touch and stylus events are mapped
 * from screen coordinates into bitmap pixels and fed to a Sheet as begin, add, end or cancel
 * calls. The Canvas then draws that bitmap scaled and centered. The returned file name goes to
 * onSaved, and placeDrawing puts it into a note as a picture line.
 */
package com.syvefen.readersnotes.ui

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.IntSize
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Pictures
import kotlin.math.max
import kotlin.math.min

/**
 * State lives in remember, so it survives recomposition. The Sheet is built lazily by make once
 * the drawing box reports a nonzero size.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun DrawScreen(nav: Nav, app: App, picture: String?, onSaved: (String) -> Unit) {
    val view = LocalView.current
    val density = LocalDensity.current
    // Stays null until make succeeds, and every handler checks it first, so events before layout
    // do nothing.
    var s by remember { mutableStateOf<Sheet?>(null) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Never reset on this screen, so after one stylus touch, finger touches are ignored until the
    // screen is left.
    var sawPen by remember { mutableStateOf(false) }
    var erase by remember { mutableStateOf(false) }
    // The bitmap's pixels change without Compose noticing, so this counter is bumped after each
    // change to force a redraw.
    var tick by remember { mutableIntStateOf(0) }
    // Holds the id of the pointer driving the current stroke, or -1 when there is none. MOVE looks
    // it up by id because pointer indices shift as other fingers come and go.
    var pointer by remember { mutableIntStateOf(-1) }

    // saves the drawing only when something was drawn
    fun leave() {
        // onSaved runs before the pop, and leaving before any sheet exists only pops.
        s?.let { if (it.strokes.isNotEmpty()) onSaved(Pictures.saveDrawing(app.store.filesDir, it.bitmap)) }
        nav.pop()
    }
    BackHandler { leave() }

    // an existing picture is loaded for drawing over; a new sheet is white and
    // at most 2000 px on its long side
    val unreadable = stringResource(R.string.picture_unreadable)
    fun make() {
        // The guard runs make once: later size changes only change the on-screen scale, not the
        // bitmap.
        if (s != null || size.width <= 0 || size.height <= 0) return
        // The copy made with mutable set to true gives a bitmap that can be drawn into.
        val b = if (picture != null) Pictures.load(app.store.filesDir, picture, 0)?.copy(Bitmap.Config.ARGB_8888, true)
        else {
            // For a 1080×2400 box, k = 2000/2400 ≈ 0.833, giving a 900×2000 sheet. For an 800×600
            // box, k = 1 and the sheet matches the box.
            val k = min(1f, 2000f / max(size.width, size.height))
            Bitmap.createBitmap((size.width * k).toInt().coerceAtLeast(1), (size.height * k).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        }
        // A picture that fails to load leaves the screen at once, so s never holds a sheet without
        // a bitmap.
        if (b == null) {
            Toast.makeText(view.context, unreadable, Toast.LENGTH_SHORT).show()
            nav.pop(); return
        }
        s = Sheet(b)
    }
    Page {
        Column(Modifier.fillMaxSize()) {
            // Bumping tick makes the undone state show.
            ScreenTitle(stringResource(R.string.drawing), ::leave, "↶", { s?.undo(); tick++ })
            // The drawing fits itself in the available space and stays centered
            val screenScale = s?.let { min(size.width.toFloat() / it.bitmap.width, size.height.toFloat() / it.bitmap.height) } ?: 1f
            // For a 1080×1800 box and a 900×2000 bitmap, the scale is min(1.2, 0.9) = 0.9, the
            // drawn size is 810×1800, ox = 135 and oy = 0.
            val ox = s?.let { (size.width - it.bitmap.width * screenScale) / 2 } ?: 0f
            val oy = s?.let { (size.height - it.bitmap.height * screenScale) / 2 } ?: 0f
            // base brush width: 2.6 dp on the screen, expressed in image pixels
            val brush = 2.6f * density.density / screenScale
            // The first nonzero size both records the size and creates the sheet.
            Box(Modifier.weight(1f).fillMaxWidth().onSizeChanged { size = it; make() }) {
                Canvas(Modifier.fillMaxSize().pointerInteropFilter { ev ->
                    // no sheet yet: the event is not consumed
                    val sheet = s ?: return@pointerInteropFilter false
                    // screen coordinates are mapped onto the bitmap by the offset and scale
                    when (ev.actionMasked) {
                        MotionEvent.ACTION_DOWN -> {
                            val type = ev.getToolType(0)
                            val pen = type == MotionEvent.TOOL_TYPE_STYLUS || type == MotionEvent.TOOL_TYPE_ERASER
                            // once a pen has been seen, other touches are ignored
                            if (!pen && sawPen) { pointer = -1; return@pointerInteropFilter true }
                            if (pen) {
                                sawPen = true
                                // so strokes connect without a gap even to fast
                                // input, hand every event to the app unbuffered
                                view.requestUnbufferedDispatch(ev)
                            }
                            pointer = ev.getPointerId(0)
                            // the eraser toggle, the pen's tail or a pressed button
                            val rub = erase || type == MotionEvent.TOOL_TYPE_ERASER ||
                                (ev.buttonState and (MotionEvent.BUTTON_STYLUS_PRIMARY or MotionEvent.BUTTON_SECONDARY)) != 0
                            // A touch at (500, 300) with ox 135, oy 0 and scale 0.9 lands at about
                            // (405.6, 333.3) on the bitmap.
                            sheet.begin(rub, (ev.x - ox) / screenScale, (ev.y - oy) / screenScale,
                                // width in image pixels
                                if (rub) 9f * brush else strokeWidth(ev, sheet, brush, 0))
                            tick++; true
                        }
                        MotionEvent.ACTION_MOVE -> {
                            val p = ev.findPointerIndex(pointer)
                            // Skips moves from an ignored touch, and moves after the stroke was
                            // ended or cancelled.
                            if (p < 0 || sheet.current == null) return@pointerInteropFilter true
                            // apply all stored samples in one pass, so strokes don't
                            // get a hole between frames
                            repeat(ev.historySize) { i ->
                                sheet.add((ev.getHistoricalX(p, i) - ox) / screenScale, (ev.getHistoricalY(p, i) - oy) / screenScale,
                                    strokeWidth(ev, sheet, brush, p, i))
                            }
                            // The newest sample is added last, after the historical ones, which
                            // run oldest first.
                            sheet.add((ev.getX(p) - ox) / screenScale, (ev.getY(p) - oy) / screenScale, strokeWidth(ev, sheet, brush, p))
                            tick++; true
                        }
                        // Lifting any finger other than the stroke's own leaves the stroke going.
                        MotionEvent.ACTION_POINTER_UP ->
                            if (ev.getPointerId(ev.actionIndex) == pointer) { sheet.end(); pointer = -1; tick++ }
                        MotionEvent.ACTION_UP -> { sheet.end(); pointer = -1; tick++ }
                        // a cancelled stroke doesn't stick
                        MotionEvent.ACTION_CANCEL -> {
                            // Only a stroke begun by this gesture is cancelled.
                            if (pointer >= 0) sheet.cancel()
                            pointer = -1; tick++
                        }
                    }
                    // Every event is consumed once a sheet exists, even actions not handled above.
                    true
                }) {
                    tick // read so the canvas redraws on every change
                    val sh = s ?: return@Canvas
                    drawContext.canvas.nativeCanvas.run {
                        // An image point (x, y) lands at ox + x·scale, oy + y·scale, the inverse
                        // of the mapping used for touches.
                        save(); translate(ox, oy); scale(screenScale, screenScale)
                        // The filter flag smooths the bitmap when it is drawn at a scale other
                        // than 1.
                        drawBitmap(sh.bitmap, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
                        restore()
                    }
                }
            }
            Rule()
            // pen / eraser switch
            Row(Modifier.fillMaxWidth()) {
                // Each half is selected according to erase, and tapping it sets erase for the next
                // stroke.
                Box(Modifier.weight(1f)) {
                    Side(end = false) { TextRow(stringResource(R.string.pen), accent = !erase, textSize = LocalTypo.current.title) { erase = false } }
                }
                Box(Modifier.weight(1f)) {
                    Side(false) { TextRow(stringResource(R.string.eraser), accent = erase, textSize = LocalTypo.current.title) { erase = true } }
                }
            }
            // space for the navigation bar
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
    }
}

// stroke width in image pixels, from the tool and its pressure
private fun strokeWidth(ev: MotionEvent, sh: Sheet, brush: Float, p: Int, h: Int = -1): Float {
    // Only the stylus tip reads pressure; the eraser end gets its width through the current
    // stroke's erase flag.
    val pen = ev.getToolType(p) == MotionEvent.TOOL_TYPE_STYLUS
    // a stylus maps its pressure linearly onto 0.35..1.65 of the brush
    val pressure = if (h < 0) ev.getPressure(p) else ev.getHistoricalPressure(p, h)
    return brush * when {
        sh.current?.erase == true -> 9f
        // A pressure of 0.5 gives 0.35 + 0.65 = 1.0 brush width; any pressure at or above 1 is
        // capped at 1.65.
        pen -> 0.35f + 1.3f * pressure.coerceIn(0f, 1f)
        else -> 1.15f
    }
}

// where a saved drawing goes: a new note in the folder, the line of the picture
// it was drawn over, or a new line at the note's cursor
fun placeDrawing(nav: Nav, app: App, s: Screen.Draw, name: String) {
    val placed = Pictures.line(name)
    // With no note, a new note holding only the picture line is created in the folder and synced.
    if (s.noteId == null) { app.store.create(placed, s.folder); app.sync(); return }
    val text = app.store.text(s.noteId)
    // The picture counts as being drawn over only if its name still appears in the note's text;
    // otherwise the drawing is inserted as a new line.
    val i = s.picture.takeIf { it != null && Pictures.of(text).contains(it) }
    // Every line naming the old picture is replaced, so repeated references all point to the new
    // drawing.
    if (i != null) app.store.save(s.noteId, text.split("\n").joinToString("\n") {
        if (Pictures.nameOf(it) == s.picture) placed else it })
    else {
        // A saved cursor is used only if it belongs to this note; otherwise the line goes at the
        // end of the text.
        val at = nav.cursor?.let { (id, c) -> if (id == s.noteId) c else null } ?: text.length
        val (t, c) = Body.withLine(text, at, placed)
        // Storing the returned position keeps the cursor after the inserted line.
        app.store.save(s.noteId, t); nav.cursor = s.noteId to c
    }
}
