/*
 * Shows the tags of the live notes as a list of rows, one per tag, with an empty-state item when
 * there are none. The screen collects the store's note list as state only so that it recomposes
 * when the list changes. On each change it recounts the tags through liveTags, which reads the
 * text of every live note. Both the system back and the title's back arrow call nav.pop.
 */
package com.syvefen.readersnotes.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Tags

/** The tags of the notes not deleted, with their counts, most used first. */
fun liveTags(app: App) = Tags.count(app.store.live().asSequence().map { app.store.text(it.id) })

/** Every tag of the live notes with its count, most used first; a tap lists that tag's notes. */
@Composable
fun TagsScreen(nav: Nav, app: App) {
    // The value is used only as the remember key below, but collecting it is what makes this
    // screen recompose when notes change.
    val all by app.store.notes.collectAsState()
    // The tags are recounted only when the note list changes. Other recompositions reuse the
    // counts and skip reading every note's text.
    val tags = remember(all) { liveTags(app) }
    BackHandler(onBack = nav::pop)
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.tags), onBack = nav::pop)
            // weight(1f) gives the list the height left over, so the inset box below stays at the
            // bottom.
            LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(top = 6.dp, bottom = 16.dp)) {
                // The tag list is empty only when no live note has a tag, so this item never shows
                // beside tag rows.
                if (tags.isEmpty()) item(content = ScreenItems.noTagsItem)
                // Rows are keyed by tag text. Lazy list keys must be unique, so each tag must
                // appear once in the counts.
                items(tags, key = { it.first }) { (tag, count) ->
                    FolderRow("#$tag", count, onClick = TagsScreenTagClick(nav, tag))
                }
            }
            // This empty box is padded by the navigation bar inset, so the last row ends above the
            // system bar.
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
    }
}
