/*
 * The note editor: the body's words parts as text fields and its pictures in between, then the
 * rows that draw, insert a picture and dictate. Every change is saved at once. A tap on a picture
 * offers drawing on it or removing it. Text dictated into this note while it is open goes in at
 * the cursor; leaving runs editScreenDisposeResult, which drops a blank note.
 */
package com.syvefen.readersnotes.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Pictures

@Composable
fun EditScreen(nav: Nav, app: App, id: String) {
    val context = LocalContext.current
    val colors = LocalColors.current
    val typo = LocalTypo.current
    val live = DictateService.Live
    val settings = app.prefs.settings.collectAsState()
    // The cursor placeDrawing left for this note, else the end.
    val body = remember { Body(app.store.text(id), nav.cursor?.takeIf { it.first == id }?.second ?: Int.MAX_VALUE) }
    fun save() = app.store.save(id, body.text())
    // The index of the picture whose menu is open.
    var picked by remember { mutableStateOf<Int?>(null) }

    // Shown again after the Draw screen, so no drawing is under way; leaving runs the dispose result.
    DisposableEffect(id) {
        nav.drawing = null
        live.editing = id
        editScreenEffect(live, id, nav, app, context, settings)(this)
    }
    // Words dictated into this note while it is open go in at the cursor.
    val arrived = live.arrived
    LaunchedEffect(arrived) {
        if (arrived != null && arrived.noteId == id) {
            body.insertWords(arrived.text); save()
            live.arrived = null
        }
    }
    // The part holding the cursor takes the focus, also after the parts were rebuilt.
    val focused = body.parts.getOrNull(body.at)
    LaunchedEffect(focused) { (focused as? Body.Words)?.focus?.requestFocus() }

    // A picked picture goes in at the cursor.
    val inserted = remember { mutableStateOf<String?>(null) }
    val unreadable = stringResource(R.string.picture_unreadable)
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        UriPickLambda(context, app, id, Pictures.FOLDER, unreadable, PICTURES, inserted),
    )
    LaunchedEffect(inserted.value) {
        inserted.value?.let { body.insertLine(it); save() }
        inserted.value = null
    }
    BackHandler { nav.pop() }

    Page {
        Column(Modifier.fillMaxSize().imePadding()) {
            ScreenTitle(stringResource(R.string.app_title), { nav.pop() })
            Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                body.parts.forEachIndexed { i, part ->
                    when (part) {
                        is Body.Words -> BasicTextField(
                            part.value,
                            { part.value = it; body.at = i; save() },
                            Modifier.fillMaxWidth().padding(horizontal = rowPadH, vertical = 14.dp)
                                .focusRequester(part.focus).onFocusChanged { if (it.isFocused) body.at = i },
                            textStyle = TextStyle(
                                color = colors.fg, fontSize = typo.title, fontWeight = typo.weight,
                                fontFamily = typo.family, textAlign = typo.textAlign, lineHeight = typo.title * 1.45f,
                            ),
                            cursorBrush = SolidColor(colors.fg),
                            decorationBox = { inner ->
                                EditScreenHintBox(part.value.text.isEmpty(), body.parts.size == 1, live, id, typo, colors, inner)
                            },
                        )
                        is Body.Pic -> PictureView(app, part.name) { picked = i }
                    }
                }
            }
            Rule()
            Row(Modifier.fillMaxWidth()) {
                Box(Modifier.weight(1f)) { Side(end = false) { EditScreenDrawRow(typo, nav, id, body) } }
                Box(Modifier.weight(1f)) {
                    Side(false) { TextRow(stringResource(R.string.insert_picture), textSize = typo.title) { pick.launch(PICTURES) } }
                }
            }
            EditScreenDictateRow(id, live)
            DictateLanguage(settings.value.dictationLanguage, id) { nav.push(Screen.Settings) }
            Box(Modifier.windowInsetsPadding(WindowInsets.navigationBars))
        }
        picked?.let { i ->
            val pic = body.parts.getOrNull(i) as? Body.Pic
            TextMenu(null, listOf(
                MenuItem(stringResource(R.string.draw_on_it)) { if (pic != null) editScreenDraw(nav, id, body, pic.name) },
                MenuItem(stringResource(R.string.remove_picture)) { body.remove(i); save() },
            ), onDismiss = { picked = null })
        }
    }
}

/** What the picture picker offers. */
private const val PICTURES = "image/*"

/**
 * The picker's answer for note [id]: the picture at [uri] imported as a photo, its line handed to
 * [state] for the editor to put in at the cursor; [title] is said when it can't be read. [path] and
 * [kind] are the pictures' folder and what the picker asked for. No [uri]: nothing was picked.
 */
fun handleUriPick(
    context: Context, app: App, id: String, path: String, title: String, kind: String,
    state: MutableState<String?>, uri: Uri?,
) {
    if (uri == null) return
    val name = Pictures.importPhoto(context, uri)
    if (name == null) Toast.makeText(context, title, Toast.LENGTH_SHORT).show() else state.value = Pictures.line(name)
}

/**
 * Leaves for the Draw screen: over [picture], or into this note at its cursor. The body is saved
 * on every change already; the cursor is kept for placeDrawing and for coming back.
 */
fun editScreenDraw(nav: Nav, id: String, body: Body, picture: String? = null) {
    nav.cursor = id to body.cursor()
    // The note is not left while it is drawn on, so editScreenDisposeResult keeps it even if blank.
    nav.drawing = id
    nav.push(Screen.Draw(id, picture))
}
