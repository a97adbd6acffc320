/*
 * Renders one note row of a lazy list: the note's title, preview and tags are read from app.store.
 * The row is a pressable tile. A tap opens the note, and a long press stores the note's id in
 * noteMenu. The meta line joins the age, place, tags and preview, then adds a dirty marker.
 */
package com.syvefen.readersnotes.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.Pictures
import com.syvefen.readersnotes.data.Settings
import com.syvefen.readersnotes.data.Tags

/** The note row: title + one meta line (time · folder · tags · preview,
 *  with a ✎ marker for dirty notes once settings are configured). */
@Composable
fun LazyItemScope.NoteRow(
    n: Note,
    context: Context,
    app: App,
    nav: Nav,
    noteMenu: MutableState<String?>,
    typo: ReaderTypography,
    inFolders: Boolean,
    folder: String?,
    settings: State<Settings>,
) {
    val title = Pictures.titleOr(context, app.store.text(n.id))
    // while this note is being dictated, the dictation status replaces its preview
    val preview = dictationStatus(n.id) ?: app.store.preview(n.id)
    Column(
        Modifier
            .fillMaxWidth()
            .tileCard()
            .pressable(
                // Every note, a drawing too, opens in the editor.
                onClick = remember(nav, n) { { nav.push(Screen.Edit(n.id)) } },
                onLongPress = remember(n) { { noteMenu.value = n.id } },
            )
            .padding(horizontal = tilePadH(), vertical = rowPadV * 0.7f),
        horizontalAlignment = Alignment.Start,
    ) {
        T(text = title, size = typo.title, maxLines = 1)
        // Place shows only in folder mode with no folder selected and a non-empty note folder;
        // books show the localized books label instead of their folder name, so a note in
        // folder "Work" adds " · Work".
        val place =
            if (inFolders && folder == null && n.folder.isNotEmpty()) {
                " · ${if (n.isBook) stringResource(R.string.books) else n.folder}"
            } else {
                ""
            }
        val tags = app.store.tags(n.id)
        val tag = if (tags.isEmpty()) "" else " · ${Tags.label(tags)}"
        val yesterday = stringResource(R.string.yesterday)
        val age = whenLabel(n.modified, yesterday)
        // Empty segments add nothing, so a note with no place, tags or preview shows just its
        // age; the ✎ needs both a dirty note and configured settings.
        Small(
            text =
                "$age$place$tag${if (preview.isNotEmpty()) " · $preview" else ""}" +
                    if (n.dirty && settings.value.configured) " · ✎" else "",
            maxLines = 1,
        )
    }
}
