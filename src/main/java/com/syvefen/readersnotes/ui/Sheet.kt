package com.syvefen.readersnotes.ui

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader

/**
 * What DrawScreen draws into: [bitmap] and the strokes made on it, in image pixels. Ink is black;
 * the eraser paints the sheet as it was at the start back. Undo and cancel redraw from that start.
 */
class Sheet(val bitmap: Bitmap) {
    /** Points as x, y and the width up to there. */
    class Stroke(val erase: Boolean) { val points = ArrayList<FloatArray>() }

    private val start = bitmap.copy(Bitmap.Config.ARGB_8888, false)
    private val canvas = Canvas(bitmap)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; color = Color.BLACK
    }
    private val rubber = BitmapShader(start, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

    val strokes = ArrayList<Stroke>()
    /** The stroke being drawn, between begin and end. */
    var current: Stroke? = null
        private set

    fun begin(erase: Boolean, x: Float, y: Float, width: Float) {
        current = Stroke(erase).also { strokes.add(it) }
        add(x, y, width)
    }

    fun add(x: Float, y: Float, width: Float) {
        val s = current ?: return
        s.points.add(floatArrayOf(x, y, width))
        segment(s, s.points.size - 1)
    }

    fun end() { current = null }

    fun cancel() {
        current?.let { strokes.remove(it) }
        current = null
        redraw()
    }

    fun undo() {
        strokes.removeLastOrNull()
        current = null
        redraw()
    }

    private fun redraw() {
        bitmap.eraseColor(Color.TRANSPARENT)
        canvas.drawBitmap(start, 0f, 0f, null)
        strokes.forEach { s -> s.points.indices.forEach { segment(s, it) } }
    }

    // the first point is a dot, each later one a line from the point before
    private fun segment(s: Stroke, i: Int) {
        val p = s.points[i]
        paint.strokeWidth = p[2]
        paint.shader = if (s.erase) rubber else null
        if (i == 0) canvas.drawPoint(p[0], p[1], paint)
        else s.points[i - 1].let { q -> canvas.drawLine(q[0], q[1], p[0], p[1], paint) }
    }
}
