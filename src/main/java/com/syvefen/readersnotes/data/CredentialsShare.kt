package com.syvefen.readersnotes.data

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileNotFoundException

/**
 * Handing the credential files over without making the user fiddle with file managers:
 *
 *  - **Share** writes the text into the app's cache dir and offers it to another app through a
 *    temporary [FileProvider] read grant.
 *  - **Save as** writes the text into the document the user picked via the system picker (SAF).
 */
object CredentialsShare {

    /**
     * All shared copies sit in this one subfolder, so cleanUp can clear them without touching the
     * rest of the cache.
     */
    private fun dir(context: Context) = File(context.cacheDir, "credentials")

    /** Best-effort sweep: remove anything previously offered via [share]. */
    fun cleanUp(context: Context) {
        dir(context).listFiles()?.forEach { it.delete() }
    }

    /**
     * Writes [text] to the SAF [uri] the user picked and returns true on success.
     * Also mirrors the file into the app cache under [name], so [share] can offer it.
     */
    fun save(context: Context, uri: Uri, name: String, text: String): Boolean {
        // Clears earlier copies first, so only the file saved last can be shared.
        cleanUp(context)
        val wrote = runCatching {
            // Mode "wt" truncates, so a longer old document leaves no tail; a null stream throws
            // and counts as failure.
            context.contentResolver.openOutputStream(uri, "wt")!!.use { it.write(text.toByteArray()) }
        }.isSuccess
        if (wrote) {
            // The copy is made only after the SAF write succeeded, so share never offers text that
            // failed to save.
            dir(context).apply { mkdirs() }.resolve(name).writeText(text)
        }
        return wrote
    }

    /**
     * Offers the previously mirrored file (see [save]) to another app via the share sheet.
     * No-op when the file isn't there.
     */
    fun share(context: Context, name: String, mime: String, chooserTitle: String) {
        val f = File(dir(context), name)
        if (!f.exists()) return
        // The authority must match the FileProvider declared for "<package>.credentials".
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.credentials", f)
        val send = Intent(Intent.ACTION_SEND)
            .setType(mime)
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_SUBJECT, name)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            .apply { clipData = ClipData.newRawUri(name, uri) }
        // The read grant is also set on the chooser, so the app picked through it can open the
        // stream.
        context.startActivity(Intent.createChooser(send, chooserTitle).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
    }

    /** Reads the text of a user-picked document. */
    @Throws(FileNotFoundException::class)
    fun readText(context: Context, uri: Uri): String =
        context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
}
