/*
 * Renders a note's text to a multi-page A4 PDF and delivers it in one of two ways: by copying it
 * into a Uri the user chose, or by sharing it through the system chooser. render asks PdfLayout
 * for a heading and blocks, then runs lay twice. The first pass has no PdfDocument and only counts
 * pages; the second draws them and stamps "page / total" using that count. lay keeps a running y
 * cursor plus the current page and canvas, and its local helpers newPage and flow change these as
 * text and pictures are placed. share only finds a file that save wrote earlier under the same
 * name in the cache export folder.
 */
package com.syvefen.readersnotes.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.core.content.FileProvider

import com.syvefen.readersnotes.R

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * The PDF files behind “Save to file…” and the chooser. The content is split by
 * [PdfLayout] and drawn onto real `PdfDocument` A4 pages: heading, words and the
 * pictures they name, with a page number at the bottom. The file is written under
 * the app cache and copied out via the chosen Uri for a local save, or given a
 * FileProvider share intent for the chooser.
 */
object PdfExport {

    /**
     * The content width used throughout is PAGE_W minus both SIDE margins: 595 − 2 × 64 = 467.
     * That is the literal passed to layout, flow and pictureSize.
     */
    private const val PAGE_W = 595      // A4 portrait, 72 dpi
    private const val PAGE_H = 842
    private const val SIDE = 64f        // wide outer margins
    private const val TOP = 64f
    private const val BOTTOM = 72f
    /**
     * Multiplier on the font's own line height, handed to StaticLayout; it is not a number of
     * extra points.
     */
    private const val SPACING = 1.35f
    private const val GAP = 10f
    private const val MISSING_H = 72f

    private const val BODY_SIZE = 12f
    private const val HEADING_SIZE = 20f

    private fun dir(context: Context) = File(context.cacheDir, "exports")

    /** Writes the PDF to [name] under the cache, then copies it to [uri]. True on success. */
    fun save(context: Context, filesDir: File, uri: Uri, name: String, text: String, font: FontChoice): Boolean = runCatching {
        // Every earlier export is deleted first, so the cache folder holds only the newest file.
        // listFiles returns null when the folder does not exist yet, and mkdirs then creates it.
        val out = dir(context).also { it.listFiles()?.forEach(File::delete); it.mkdirs() }
        val file = File(out, name)
        FileOutputStream(file).use { render(context, filesDir, text, font, it) }
        // Mode "wt" truncates the target, so a shorter PDF leaves no old bytes at its end. A null
        // stream throws at !!, and like any other exception in this block it makes save return
        // false.
        context.contentResolver.openOutputStream(uri, "wt")!!.use { stream ->
            file.inputStream().use { it.copyTo(stream) }
        }
        true
    }.getOrDefault(false)

    /** Hands a previously exported PDF to the system chooser. */
    fun share(context: Context, name: String, chooserTitle: String) {
        val file = File(dir(context), name)
        // Nothing happens if save has not produced this name yet, or if a later save has cleared
        // it away.
        if (!file.exists()) return
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.credentials", file)
        val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
            .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Setting the ClipData lets FLAG_GRANT_READ_URI_PERMISSION cover the Uri for the app that
        // receives the intent.
        send.clipData = ClipData.newRawUri(name, uri)
        context.startActivity(Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** Body and heading typefaces for a [FontChoice]. */
    private fun faces(font: FontChoice): Pair<Typeface, Typeface> = when (font) {
        FontChoice.SERIF -> Typeface.SERIF to Typeface.create(Typeface.SERIF, Typeface.BOLD)
        FontChoice.MONO -> Typeface.MONOSPACE to Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        FontChoice.SANS -> Typeface.create("sans-serif-light", Typeface.NORMAL) to Typeface.create("sans-serif", Typeface.NORMAL)
    }

    /**
     * Writes the PDF to out and returns the page count; out is left open for the caller.
     */
    fun render(context: Context, filesDir: File, text: String, font: FontChoice, out: OutputStream): Int {
        val doc = PdfLayout.doc(text)
        val title = doc.heading.ifEmpty { Pictures.titleOr(context, text) }
        val missing = context.getString(R.string.picture_missing)
        // Two passes: the first only counts the pages (without an open PdfDocument),
        // so the real pass can stamp a true "X / Y" at the bottom centre.
        val pages = lay(null, filesDir, title, doc.blocks, font, missing, 0)
        val pdf = PdfDocument()
        try {
            // Both passes get the same inputs, so the number of pages drawn matches pages.
            lay(pdf, filesDir, title, doc.blocks, font, missing, pages)
            pdf.writeTo(out)
        } finally {
            pdf.close()
        }
        return pages
    }

    /** Lays out the heading, words and pictures page by page and returns the page count.
     *  [pdf] null = measure only. Text is split between lines, so a line is never cut
     *  across a page. */
    private fun lay(
        pdf: PdfDocument?, filesDir: File, title: String, blocks: List<PdfLayout.Block>,
        font: FontChoice, missing: String, total: Int,
    ): Int {
        var pages = 0
        // pg and canvas stay null for the whole measuring pass, and only y and pages move. That is
        // why every drawing call is guarded with ?.
        var pg: PdfDocument.Page? = null
        var canvas: Canvas? = null
        var y = TOP

        val (bodyTf, headTf) = faces(font)
        val body = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = BODY_SIZE; typeface = bodyTf }
        val head = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = HEADING_SIZE; typeface = headTf }
        val num = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(128, 128, 128); textSize = 9f; typeface = bodyTf; textAlign = Paint.Align.CENTER
        }
        val frame = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(176, 176, 176); style = Paint.Style.STROKE; strokeWidth = 0.75f
        }
        val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

        // Stamps and finishes the current page if there is one, then starts the next. The number
        // stamped is pages before the increment, which is the page just finished.
        fun newPage() {
            pg?.let { p ->
                canvas?.let { c ->
                    if (total > 0) c.drawText("$pages / $total", PAGE_W / 2f, PAGE_H - 36f, num)
                }
                pdf?.finishPage(p)
            }
            pages++
            pg = pdf?.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pages).create())
            canvas = pg?.canvas?.apply { drawColor(Color.WHITE) }
            y = TOP
        }

        fun layout(w: Float, text: String, tp: TextPaint): StaticLayout =
            StaticLayout.Builder.obtain(text, 0, text.length, tp, w.toInt())
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(0f, SPACING)
                .setIncludePad(false).build()

        // Draws the layout in chunks of whole lines. For example, with limit 770 and y 300, the
        // first chunk may use 470 points and each later chunk a full page of 706.
        fun flow(contentW: Float, sl: StaticLayout) {
            val limit = PAGE_H - BOTTOM
            val tops = FloatArray(sl.lineCount) { sl.getLineTop(it).toFloat() }
            val bottoms = FloatArray(sl.lineCount) { sl.getLineBottom(it).toFloat() }
            PdfLayout.splitLines(tops, bottoms, limit - y, limit - TOP).forEachIndexed { i, lines ->
                if (i > 0 || lines.isEmpty()) newPage()
                if (lines.isEmpty()) return@forEachIndexed
                val top = tops[lines.first]
                val bottom = bottoms[lines.last]
                canvas?.let { c ->
                    c.save()
                    // Shifting by y − top puts the chunk's first line at the cursor. The whole
                    // layout is drawn each time, so the clip hides the lines that belong to other
                    // chunks.
                    c.translate(SIDE, y - top)
                    c.clipRect(0f, top, contentW, bottom)
                    sl.draw(c)
                    c.restore()
                }
                y += bottom - top
            }
        }

        newPage()
        flow(467f, layout(467f, title, head))
        y += 16f

        blocks.forEach { b ->
            when (b) {
                is PdfLayout.Block.Words -> {
                    flow(467f, layout(467f, b.text, body))
                    y += 6f
                }
                is PdfLayout.Block.Pic -> {
                    // Bounds first (cheap): the aspect ratio is all the layout needs,
                    // so a page is never turned until it is certain the frame fits.
                    fun exists(): Boolean = Pictures.file(filesDir, b.name).exists()
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        .also { if (exists()) BitmapFactory.decodeFile(Pictures.file(filesDir, b.name).path, it) }
                    val ok = bounds.outWidth > 0 && bounds.outHeight > 0
                    // Pictures are bounded by the content width and the full usable height (842 −
                    // 64 − 72 = 706), so a picture always fits on a fresh page. An unreadable one
                    // gets a 467 × 72 placeholder frame.
                    val (w, h) = if (ok) PdfLayout.pictureSize(bounds.outWidth, bounds.outHeight, 467f, PAGE_H - TOP - BOTTOM)
                        else 467f to MISSING_H

                    // The y > TOP check stops a page turn from a page that is still empty, which
                    // would leave a blank page.
                    if (y + h > PAGE_H - BOTTOM && y > TOP) newPage()
                    y += 4f
                    canvas?.let { c ->
                        val rect = RectF((PAGE_W - w) / 2f, y, (PAGE_W + w) / 2f, y + h)
                        // The full picture is decoded only once its frame is placed.
                        val bmp = if (ok) Pictures.load(filesDir, b.name, (w * 2.8f).toInt()) else null
                        if (bmp != null) {
                            c.drawBitmap(bmp, null, rect, bmpPaint)
                            bmp.recycle()
                        } else {
                            // No readable picture: an outlined frame with the note centred in it.
                            c.drawRect(rect, frame)
                            // num is shared with the page stamp, so its 9pt size is put back after
                            // the placeholder label.
                            num.textSize = 10f
                            // Subtracting half of descent plus ascent moves the baseline so that
                            // the text's vertical middle sits on the frame's centre.
                            c.drawText(missing, rect.centerX(), rect.centerY() - (num.descent() + num.ascent()) / 2f, num)
                            num.textSize = 9f
                        }
                    }
                    y += h + GAP
                }
            }
        }

        // The last page is stamped and finished here, because newPage only closes a page when
        // another one begins. In the measuring pass both steps do nothing.
        canvas?.let { c ->
            if (total > 0) c.drawText("$pages / $total", PAGE_W / 2f, PAGE_H - 36f, num)
        }
        pg?.let { pdf?.finishPage(it) }
        return pages
    }
}
