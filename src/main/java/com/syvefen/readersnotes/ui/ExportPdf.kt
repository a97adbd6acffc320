/*
 * Exports a note as a PDF in two steps. The returned lambda records the note id and a suggested
 * file name, then opens the system create-document picker. The picker callback reads that saved
 * state plus the note text and font, writes the PDF on the IO dispatcher, then sets lastPdf or
 * shows a toast. Both the id and name use rememberSaveable, so they survive recreation while the
 * picker is open.
 */
package com.syvefen.readersnotes.ui

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.PdfExport
import com.syvefen.readersnotes.data.PdfLayout
import com.syvefen.readersnotes.data.Pictures
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun rememberPdfExporter(app: App): PdfExporter {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // The note being exported and the file name offered for it.
    val pdfNoteId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingPdfName = rememberSaveable { mutableStateOf("") }
    val lastPdf = rememberSaveable { mutableStateOf<String?>(null) }
    // stringResource only works during composition, so the message is resolved here for use inside
    // the coroutine.
    val pdfFailedMsg = stringResource(R.string.pdf_failed)

    val pickPdf = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { picked ->
        val id = pdfNoteId.value ?: return@rememberLauncherForActivityResult
        // A null Uri means the user cancelled the picker.
        if (picked == null) return@rememberLauncherForActivityResult
        val text = app.store.text(id)
        val font = app.prefs.settings.value.font
        val file = pendingPdfName.value
        scope.launch {
            // The PDF is written off the main thread.
            val ok = withContext(Dispatchers.IO) {
                PdfExport.save(ctx, app.store.filesDir, picked, file, text, font)
            }
            if (ok) {
                // This stores the suggested name, not the name the user may have typed in the
                // picker.
                lastPdf.value = file
            } else {
                Toast.makeText(ctx, pdfFailedMsg, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // The id and name must be set before launching, because the picker callback reads them.
    val exportPdf: (String) -> Unit = { id ->
        pdfNoteId.value = id
        pendingPdfName.value = PdfLayout.fileName(Pictures.titleOr(ctx, app.store.text(id)))
        // A failure to start the document picker (no app to take it) shows as a failed export.
        runCatching { pickPdf.launch(pendingPdfName.value) }
            .onFailure { Toast.makeText(ctx, pdfFailedMsg, Toast.LENGTH_SHORT).show() }
    }

    return PdfExporter(exportPdf, lastPdf)
}
