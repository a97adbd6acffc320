/*
 * Builds the view intent that opens one note in MainActivity, with the note id escaped by
 * Uri.encode so it stays one path segment.
 */
package com.syvefen.readersnotes.widget

import android.content.Intent
import android.net.Uri

object NotesWidgets {
    /** The link MainActivity.handle reads: readersnotes://com.syvefen.readersnotes/<note id>. */
    fun open(noteId: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("readersnotes://com.syvefen.readersnotes/" + Uri.encode(noteId)))
            .setClassName("com.syvefen.readersnotes", "com.syvefen.readersnotes.MainActivity")
}
