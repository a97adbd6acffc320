/*
 * The notes list screen and the helpers of its menus: the state NotesScreenContent draws, which
 * notes a list shows, a new note, the links found in a note, sharing, the PDF export, the move
 * menu and the tag picker.
 */
package com.syvefen.readersnotes.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Note
import com.syvefen.readersnotes.data.NotesStore
import com.syvefen.readersnotes.data.PdfExport
import com.syvefen.readersnotes.data.Pictures
import com.syvefen.readersnotes.data.Tags
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/** When a note changed: the time today, [yesterday], or the date before that. */
fun whenLabel(modified: Long, yesterday: String): String {
    val at = Instant.ofEpochMilli(modified).atZone(ZoneId.systemDefault())
    val today = LocalDate.now(at.zone)
    return when (at.toLocalDate()) {
        today -> at.format(DateTimeFormatter.ofPattern("HH:mm"))
        today.minusDays(1) -> yesterday
        else -> at.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM))
    }
}

/**
 * A list of notes: all of them ([folder] null), one folder's ("Reader's Books" is the books list),
 * or those carrying every tag of [tags]; MainActivity's Notes, Folder and Tagged entries.
 */
@Composable
fun NotesScreen(
    nav: Nav,
    app: App,
    folder: String? = null,
    inFolders: Boolean = false,
    query: String = "",
    browsing: Boolean = false,
    tags: List<String> = emptyList(),
) {
    val all by app.store.notes.collectAsState()
    val settings = app.prefs.settings.collectAsState()
    val status = app.status.collectAsState()
    val typed = rememberSaveable { mutableStateOf(query) }
    val menu = remember { mutableStateOf(false) }
    val noteMenu = remember { mutableStateOf<String?>(null) }
    val asking = remember { mutableStateOf(false) }
    val narrowing = remember { mutableStateOf(false) }
    val tagging = remember { mutableStateOf<String?>(null) }
    val moving = remember { mutableStateOf<String?>(null) }
    val notes = listNotes(all, app.store::text, folder, tags, typed.value)
    // The further tags these notes carry, most used first.
    val narrower = Tags.count(notes.asSequence().map { app.store.text(it.id) }).map { it.first } - tags.toSet()
    val here = folder ?: ""
    // The flat list is the home when folders are off.
    if (!inFolders && !browsing) DictateWhenWanted(nav, app, here)
    val pdf = rememberPdfExporter(app)
    // The system back does what the title's back does.
    BackHandler(enabled = inFolders || browsing || typed.value.isNotBlank()) {
        if (typed.value.isNotBlank() && query.isBlank()) typed.value = "" else nav.pop()
    }
    Page {
        NotesScreenContent(
            app, nav, pdf, narrower, tags, inFolders || browsing, folder, folder == NotesStore.BOOKS, query, notes,
            LocalContext.current, LocalTypo.current, settings, DictateService.Live, typed, menu, noteMenu, here,
            status, asking, narrowing, tagging, moving,
        )()
    }
}

/** Not deleted, of [folder] when given, carrying every tag of [tags], containing [query]; newest first. */
fun listNotes(notes: List<Note>, text: (String) -> String, folder: String?, tags: List<String>, query: String) =
    notes.filter { n ->
        val t = text(n.id)
        !n.deleted && (folder == null || n.folder == folder) && Tags.of(t).containsAll(tags) &&
            t.contains(query.trim(), ignoreCase = true)
    }.sortedByDescending { it.modified }

/** A new note in [folder] (null: none), opened in the editor. */
fun newNote(nav: Nav, app: App, folder: String?) {
    nav.push(Screen.Edit(app.store.create(folder = folder)))
}

/** A dictate link sets nav.wantDictate: the home starts a dictation into a new note, as its dictate row does. */
@Composable
internal fun DictateWhenWanted(nav: Nav, app: App, here: String?) {
    val dictate = rememberDictate { app.store.create(folder = here).also { nav.push(Screen.Edit(it)) } }
    LaunchedEffect(nav.wantDictate) {
        if (nav.wantDictate) {
            nav.wantDictate = false
            dictate()
        }
    }
}

private val WEB = Regex("""(?:https?://|www\.)[^\s<>"]*[^\s<>".,;:!?)]""", RegexOption.IGNORE_CASE)
private val MAIL = Regex("""[\w.+-]+@[\w-]+(?:\.[\w-]+)+""")
private val PHONE = Regex("""\+?[\d(][\d ().-]{5,}\d""")
private val DATE = Regex("""\d{4}-\d\d-\d\d|\d\d?[.-]\d\d?[.-]\d{2,4}""")

/** Menu items for the web addresses, mail addresses and phone numbers in [text], each once. */
fun linkItems(context: Context, text: String): List<MenuItem> {
    fun item(label: Int, link: String, intent: Intent) = MenuItem(context.getString(label), link) {
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, R.string.no_app_for_this, Toast.LENGTH_SHORT).show()
        }
    }
    val webs = WEB.findAll(text).map { it.value }.distinct().map { url ->
        val uri = if (url.startsWith("www.", ignoreCase = true)) "https://$url" else url
        item(R.string.link_open, url, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
    }
    val mails = MAIL.findAll(text).map { it.value }.distinct().map {
        item(R.string.link_write, it, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$it")))
    }
    // Numbers inside addresses, and dates, are no phone numbers.
    val rest = text.replace(WEB, " ").replace(MAIL, " ")
    val phones = PHONE.findAll(rest).map { it.value.trim() }
        .filter { it.count(Char::isDigit) in 7..15 && !DATE.matches(it) }.distinct().map {
            item(R.string.link_call, it, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + it.filter { c -> c.isDigit() || c == '+' })))
        }
    return (webs + mails + phones).toList()
}

/** Hands the note's words to another app through the system chooser. */
fun share(context: Context, app: App, text: String) {
    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_SUBJECT, Pictures.titleOr(app, text))
        .putExtra(Intent.EXTRA_TEXT, Pictures.plain(text))
    context.startActivity(Intent.createChooser(send, context.getString(R.string.share)))
}

/** The PDF export rememberPdfExporter builds: [start] opens the picker, [Sheet] offers the saved PDF. */
class PdfExporter(private val export: (String) -> Unit, private val last: MutableState<String?>) {
    fun start(id: String) = export(id)

    /** After a saved export, a sheet that shares the PDF. */
    @Composable
    fun Sheet() {
        val name = last.value ?: return
        val context = LocalContext.current
        val label = stringResource(R.string.share_export)
        TextMenu(
            stringResource(R.string.export_saved),
            listOf(MenuItem(label) { PdfExport.share(context, name, label) }),
            { last.value = null }
        )
    }
}

/** Moves note [id] out of all folders or into one, then syncs. */
@Composable
fun MoveMenu(app: App, id: String, onDismiss: () -> Unit) {
    val to = { folder: String ->
        app.store.move(id, folder)
        app.sync()
    }
    TextMenu(
        stringResource(R.string.move_to_folder),
        listOf(MenuItem(stringResource(R.string.no_folder)) { to("") }) +
            app.store.folders().map { f -> MenuItem(f.name) { to(f.name) } },
        onDismiss
    )
}

/** The tags of a note's text [current]: every tag in use, the note's marked; each change goes to [onText]. */
@Composable
fun TagPicker(app: App, current: String, onText: (String) -> Unit, onDismiss: () -> Unit) {
    val text = remember { mutableStateOf(current) }
    val naming = remember { mutableStateOf(false) }
    val inUse = remember { liveTags(app).map { it.first } }
    val own = Tags.of(text.value)
    val c = LocalColors.current
    BackHandler(onBack = onDismiss)
    Box(Modifier.fillMaxSize().background(c.bg.copy(alpha = 0.6f)).noRippleClickable(onClick = onDismiss)) {
        CompositionLocalProvider(LocalInTile provides true) {
            TagPickerContent(this, c.tiles, c, onDismiss, (inUse + own).distinct(), own, onText, text, naming)()
        }
    }
    if (naming.value) {
        TextPrompt(
            stringResource(R.string.new_tag_name),
            onDone = {
                // With no own tags given, the new one is added, never removed.
                tagPickerSet(emptyList(), onText, text, it)
                naming.value = false
            },
            onCancel = { naming.value = false }
        )
    }
}

/** Removes [tag] from the text when it is one of [own], else adds it; the new text goes to [onText]. */
fun tagPickerSet(own: List<String>, onText: (String) -> Unit, current: MutableState<String>, tag: String) {
    current.value = if (tag in own) Tags.remove(current.value, tag) else Tags.add(current.value, tag)
    onText(current.value)
}
