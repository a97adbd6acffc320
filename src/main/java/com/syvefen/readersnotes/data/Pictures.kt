/*
 * Keeps note pictures as files in one app-private folder and links them to notes through single
 * markdown reference lines. The line helpers parse, build and strip those lines, and `of` gives
 * the set of names that `cleanUp` treats as still in use. Imports decode a photo twice, once for
 * its size and once for its pixels, then orient, scale, flatten and store it as JPEG, while
 * drawings are stored as PNG. Every store goes through `write`, so readers see either a finished
 * file or a '.part' leftover.
 */
package com.syvefen.readersnotes.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import com.syvefen.readersnotes.R
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Pictures live as files in one app-private folder inside `filesDir`, and notes
 * hold only a markdown reference line: `![](.pictures/<name>)`.
 */
object Pictures {
    /** The folder name used in picture reference lines. */
    const val FOLDER = ".pictures"
    /** Longest edge an imported photo keeps; photos are only scaled down. */
    const val PHOTO_SIDE = 1600
    const val DRAWING_SIDE = 2000
    /** How long an unreferenced picture or a leftover '.part' file is kept: two days. */
    const val KEEP_MS = 2L * 24 * 60 * 60 * 1000

    /** A whole picture line; group 1 is the file name (png, jpg/jpeg or webp). */
    private val LINE = Regex("""^!\[[^\]]*]\(\.pictures/([A-Za-z0-9][A-Za-z0-9._-]*\.(?:[pP][nN][gG]|[jJ][pP][eE]?[gG]|[wW][eE][bB][pP]))\)$""")

    /** The picture a line shows, if it shows one. Surrounding whitespace is ignored. */
    fun nameOf(line: String): String? = LINE.matchEntire(line.trim())?.groupValues?.get(1)

    /** Whether this is a picture line. */
    fun isLine(line: String): Boolean = nameOf(line) != null

    /** A fresh picture reference line for [name]. */
    fun line(name: String): String = "![](.pictures/$name)"

    /** The note's pictures, in order of appearance, without duplicates. */
    fun of(text: String): List<String> =
        text.lineSequence().mapNotNull(::nameOf).distinct().toList()

    /** The note's text with all picture lines removed. */
    fun plain(text: String): String =
        if ("](.pictures/" !in text) text else text.lines().filter { !isLine(it) }.joinToString("\n")

    /** Drawings are recognized by their name prefix. */
    fun isDrawing(name: String): Boolean = name.startsWith("drawing-")

    fun newName(drawing: Boolean): String {
        // The stamp changes only once per second, so names made within one second differ only by
        // the random token.
        val stamp = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").format(LocalDateTime.now())
        // Four random hex characters give 65536 possible tokens per second.
        val token = (0 until 4).map { "0123456789abcdef".random() }.joinToString("")
        return if (drawing) "drawing-$stamp-$token.png" else "picture-$stamp-$token.jpg"
    }

    /**
     * Unknown extensions, and names without a dot, fall back to JPEG; "a.PNG" maps to image/png.
     */
    fun mimeOf(name: String): String = when (name.substringAfterLast('.').lowercase()) {
        "png" -> "image/png"
        "webp" -> "image/webp"
        else -> "image/jpeg"
    }

    /** The note's title, or for a note without one a label from its first picture. */
    fun titleOr(context: Context, text: String): String =
        NotesStore.titleOf(text).ifBlank {
            // A note with no title gets a label based on its first picture: "drawing-…" names give
            // the drawing label, and any other picture name gives the picture label.
            val name = of(text).firstOrNull()
            context.getString(
                when {
                    name == null -> R.string.untitled
                    isDrawing(name) -> R.string.drawing
                    else -> R.string.picture
                }
            )
        }

    /**
     * Creates the folder on every call, so callers of `file` and `write` never have to check for
     * it first.
     */
    fun dir(filesDir: File): File = File(filesDir, "pictures").also { it.mkdirs() }

    fun file(filesDir: File, name: String): File = File(dir(filesDir), name)

    /** Temp-then-rename, so a half-written file is only ever seen as a '.part'. */
    fun write(filesDir: File, name: String, bytes: ByteArray) {
        val target = file(filesDir, name)
        // The temp file sits next to the target, so the rename stays within one folder.
        val part = File(target.parentFile, "$name.part")
        part.writeBytes(bytes)
        // If the first rename fails, for example because the target already exists, the old target
        // is deleted and the rename is tried once more.
        if (!part.renameTo(target)) {
            target.delete()
            part.renameTo(target)
        }
    }

    /**
     * Import the picture at [uri] as a photo: downsampled while decoding, turned
     * upright by its EXIF orientation, scaled to at most [PHOTO_SIDE], flattened
     * onto white if it has alpha, and stored as JPEG. Returns the new file name, or
     * null when the picture cannot be read.
     */
    fun importPhoto(context: Context, uri: Uri): String? = runCatching {
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        // This `return` leaves `importPhoto` itself, because `runCatching` is inline, so an
        // unreadable size gives null.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null

        // Picks the largest power of two that keeps the longest edge at or above PHOTO_SIDE; for
        // 5000x4000, 5000/2=2500 gives sample 2, and 5000/4=1250 stops the loop.
        var sample = 1
        while (
            maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= PHOTO_SIDE
        ) sample *= 2
        val options = BitmapFactory.Options().apply { inSampleSize = sample }
        var bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
            ?: return null

        // The stream is opened a third time just for the EXIF data; any failure leaves the
        // orientation null, which applies no turn.
        val orientation = runCatching {
            resolver.openInputStream(uri)?.use { stream ->
                ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
                )
            }
        }.getOrNull()
        // `createBitmap` moves the transformed bounds back to the origin, so turning about (0,0)
        // needs no translation.
        val turn = Matrix().apply {
            when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> postRotate(90f)
                ExifInterface.ORIENTATION_ROTATE_180 -> postRotate(180f)
                ExifInterface.ORIENTATION_ROTATE_270 -> postRotate(270f)
                ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> postScale(-1f, 1f)
                ExifInterface.ORIENTATION_FLIP_VERTICAL -> postScale(1f, -1f)
                // Transpose and transverse are each a quarter turn followed by a horizontal
                // mirror.
                ExifInterface.ORIENTATION_TRANSPOSE -> { postRotate(90f); postScale(-1f, 1f) }
                ExifInterface.ORIENTATION_TRANSVERSE -> { postRotate(270f); postScale(-1f, 1f) }
            }
        }
        // The longest edge is the same before and after a quarter turn; a 2500x2000 decode gives a
        // factor of 0.64 and ends up 1600x1280.
        val fit = maxOf(bitmap.width, bitmap.height)
        if (fit > PHOTO_SIDE) {
            val factor = PHOTO_SIDE.toFloat() / fit
            turn.postScale(factor, factor)
        }
        // One `createBitmap` applies the turn and the scale together, with filtering; an upright
        // photo that is small enough is left as it is.
        if (!turn.isIdentity) bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, turn, true)

        // JPEG has no alpha, so transparent areas are painted onto white first and come out white.
        if (bitmap.hasAlpha()) {
            val flat = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
            Canvas(flat).apply {
                drawColor(Color.WHITE)
                drawBitmap(bitmap, 0f, 0f, null)
            }
            bitmap = flat
        }
        val jpeg = ByteArrayOutputStream()
        // Quality 85 applies to every photo; the bytes are kept in memory until `write` stores
        // them.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, jpeg)

        val name = newName(false)
        write(context.filesDir, name, jpeg.toByteArray())
        name
    }.getOrNull()

    /** Stores a drawing losslessly as PNG and returns its new file name. */
    fun saveDrawing(filesDir: File, bitmap: Bitmap): String {
        val png = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)
        val name = newName(true)
        write(filesDir, name, png.toByteArray())
        return name
    }

    /** Loads a picture downsampled towards [width] (no downsampling when it is not
     *  positive); null when the file is missing or does not decode. */
    fun load(filesDir: File, name: String, width: Int): Bitmap? {
        val target = file(filesDir, name)
        if (!target.exists()) return null
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(target.path, bounds)
        // A file whose size cannot be read counts as undecodable.
        if (bounds.outWidth <= 0) return null
        var sample = 1
        // The sample stays large enough that the result is never narrower than `width`; for a
        // 3000-wide file and width 400, the sample goes 2, then 4, and stops at 8 because 375 <
        // 400, so the result is about 750 wide.
        while (width > 0 && bounds.outWidth / (sample * 2) >= width) sample *= 2
        return BitmapFactory.decodeFile(target.path, BitmapFactory.Options().apply { inSampleSize = sample })
    }

    /**
     * Deletes '.part' leftovers and pictures not in [referenced], once they are
     * older than [KEEP_MS].
     */
    fun cleanUp(filesDir: File, referenced: Set<String>, now: Long = System.currentTimeMillis()) {
        dir(filesDir).listFiles()?.forEach { file ->
            val old = now - file.lastModified() > KEEP_MS
            when {
                // '.part' files are checked first and never reach the reference test, so they are
                // removed once old even if their name is listed.
                file.name.endsWith(".part") -> if (old) file.delete()
                // A file must be both unreferenced and older than KEEP_MS; the age test is strict,
                // so a file exactly KEEP_MS old is kept.
                file.name !in referenced && old -> file.delete()
            }
        }
    }
}
