/*
 * The settings: look, dictation, sync and the login file, then about. Each row shows its current
 * value as its second line; a tap opens a menu or a prompt, or flips an on / off row. Every change
 * goes through app.prefs, so the rest of the app follows at once.
 */
package com.syvefen.readersnotes.ui

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.syvefen.readersnotes.App
import com.syvefen.readersnotes.BuildConfig
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.R
import com.syvefen.readersnotes.data.Align
import com.syvefen.readersnotes.data.CredentialsShare
import com.syvefen.readersnotes.data.FontChoice
import com.syvefen.readersnotes.data.Settings
import com.syvefen.readersnotes.data.TextSize
import com.syvefen.readersnotes.data.ThemeMode
import java.io.FileNotFoundException

/** The dictation languages offered; "" lets the recognizer find it. */
private val languages = listOf("", "en", "fr", "de", "es", "it", "nl", "pt")

/** The name the login file is offered and shared under. */
private const val LOGIN_FILE = "readers-notes-login.txt"

/**
 * Reads the settings and the sync status as state and redraws on each change. `open` holds the
 * string id of one row, so at most one menu or prompt shows at a time, and the `when` near the end
 * picks it by that id. Every change goes through app.prefs.update as a copy of the value it hands
 * in.
 */
@Composable
fun SettingsScreen(nav: Nav, app: App) {
    val context = LocalContext.current
    val s by app.prefs.settings.collectAsState()
    val status by app.status.collectAsState()
    // The string id of the row whose menu or prompt is open.
    var open by remember { mutableStateOf<Int?>(null) }
    // Becomes true only when CredentialsShare.save returns true after a place was chosen, and
    // keeps the share sheet below showing until it is dismissed.
    var saved by remember { mutableStateOf(false) }
    // Clears `open`, which takes down whatever menu or prompt is showing; the menus' dismiss and
    // the prompt's cancel and done all use it.
    val close = { open = null }
    val on = stringResource(R.string.on)
    val off = stringResource(R.string.off)
    val onOff = { b: Boolean -> if (b) on else off }

    // A null uri means the picker was left without a choice, so nothing is written and `saved`
    // stays as it was.
    val saveLogin = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) saved = CredentialsShare.save(context, uri, LOGIN_FILE, loginText(app.prefs.settings.value))
    }
    val openLogin = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) Toast.makeText(context, importLogin(context, app, uri), Toast.LENGTH_LONG).show()
    }

    BackHandler(onBack = nav::pop)
    Page {
        Column(Modifier.fillMaxSize()) {
            ScreenTitle(stringResource(R.string.settings), onBack = nav::pop)
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                TextRow(stringResource(R.string.colours), secondary = themeName(s.theme)) { open = R.string.colours }
                TextRow(stringResource(R.string.font), secondary = s.font.label()) { open = R.string.font }
                // The alignment has no row name of its own: it is chosen in the text size menu.
                TextRow(stringResource(R.string.text_size), secondary = "${s.textSize.label()} · ${s.align.label()}") {
                    open = R.string.text_size
                }
                // The flip is made on `it`, the value update passes in, rather than on `s`, which
                // was read at composition.
                TextRow(stringResource(R.string.folders_setting), secondary = onOff(s.useFolders)) {
                    app.prefs.update { it.copy(useFolders = !it.useFolders) }
                }
                Hint(stringResource(R.string.folders_hint))
                TextRow(stringResource(R.string.haptics), secondary = onOff(s.haptics)) {
                    app.prefs.update { it.copy(haptics = !it.haptics) }
                }

                Heading(stringResource(R.string.dictation))
                Hint(stringResource(R.string.dictation_hint))
                TextRow(stringResource(R.string.language), secondary = spokenName(context, s.dictationLanguage)) {
                    open = R.string.language
                }
                // Whisper's base and small models; the chosen one is the accent row.
                listOf(false, true).forEach { high ->
                    val facts = listOfNotNull(
                        stringResource(R.string.size_mb, if (high) "466" else "142"),
                        if (high) null else stringResource(R.string.recommended),
                        if (DictateService.modelFile(context, high).isFile) null else stringResource(R.string.model_not_yet),
                    )
                    TextRow(
                        stringResource(if (high) R.string.quality_high else R.string.quality_normal),
                        accent = s.highQuality == high,
                        secondary = facts.joinToString(" · "),
                    ) { app.prefs.update { it.copy(highQuality = high) } }
                }
                Hint(stringResource(R.string.quality_high_hint))

                VSpace(22.dp)
                Hint(stringResource(R.string.account_hint))
                TextRow(stringResource(R.string.server), secondary = s.server) { open = R.string.server }
                TextRow(stringResource(R.string.username), secondary = s.username) { open = R.string.username }
                // Shows one bullet per character, so only the length can be seen; an empty
                // password gives an empty second line.
                TextRow(stringResource(R.string.password), secondary = "•".repeat(s.password.length)) {
                    open = R.string.password
                }
                TextRow(stringResource(R.string.sync_on_open), secondary = onOff(s.syncOnOpen)) {
                    app.prefs.update { it.copy(syncOnOpen = !it.syncOnOpen) }
                }
                // The status line as the home screens show it: not_synced while no server is set.
                TextRow(
                    stringResource(R.string.sync_now),
                    secondary = if (s.configured) status.ifEmpty { null } else stringResource(R.string.not_synced),
                ) { app.sync() }
                // The launcher is given LOGIN_FILE as the name it suggests for the new document.
                TextRow(stringResource(R.string.export_credentials)) { saveLogin.launch(LOGIN_FILE) }
                Hint(stringResource(R.string.export_credentials_hint))
                TextRow(stringResource(R.string.import_credentials)) { openLogin.launch(arrayOf("*/*")) }

                Heading(stringResource(R.string.about))
                Hint("${stringResource(R.string.app_name)} ${BuildConfig.VERSION_NAME}")
                Hint(stringResource(R.string.credits))
                VSpace(24.dp)
            }
        }

        // Binds the id so each branch can pass it to stringResource. A null `open` matches no
        // branch, so nothing is drawn over the page.
        when (val id = open) {
            R.string.colours -> TextMenu(stringResource(id), ThemeMode.entries.map { m ->
                MenuItem(themeName(m)) { app.prefs.update { it.copy(theme = m) } }
            }, close)
            R.string.font -> TextMenu(stringResource(id), FontChoice.entries.map { f ->
                MenuItem(f.label()) { app.prefs.update { it.copy(font = f) } }
            }, close)
            // Sizes are the main items and alignments the footer of the same menu; a pick in
            // either list leaves the menu open until it is dismissed.
            R.string.text_size -> TextMenu(
                stringResource(id),
                TextSize.entries.map { t -> MenuItem(t.label()) { app.prefs.update { it.copy(textSize = t) } } },
                close,
                footer = Align.entries.map { a -> MenuItem(a.label()) { app.prefs.update { it.copy(align = a) } } },
            )
            R.string.language -> TextMenu(stringResource(id), languages.map { l ->
                MenuItem(spokenName(context, l)) { app.prefs.update { it.copy(dictationLanguage = l) } }
            }, close)
            // One prompt serves all three account rows: `id` picks both the starting text and the
            // field written back. allowEmpty lets a field be cleared, and `password` masks the
            // input only for the password row.
            R.string.server, R.string.username, R.string.password -> TextPrompt(
                stringResource(id),
                initial = when (id) {
                    R.string.server -> s.server
                    R.string.username -> s.username
                    else -> s.password
                },
                password = id == R.string.password,
                allowEmpty = true,
                onDone = { v ->
                    close()
                    app.prefs.update {
                        when (id) {
                            R.string.server -> it.copy(server = v)
                            R.string.username -> it.copy(username = v)
                            else -> it.copy(password = v)
                        }
                    }
                },
                onCancel = close,
            )
        }
        // After a save, the file can go on to another app.
        if (saved) {
            // The same string serves as the sheet's title and as the title handed to
            // CredentialsShare.share.
            val title = stringResource(R.string.export_credentials)
            TextMenu(title, listOf(MenuItem(stringResource(R.string.share)) {
                CredentialsShare.share(context, LOGIN_FILE, "text/plain", title)
            }), { saved = false })
        }
    }
}

/**
 * A section title in the dim colour, with more space above it than below.
 */
@Composable
private fun Heading(text: String) =
    T(text, Modifier.padding(horizontal = rowPadH).padding(top = 28.dp, bottom = 6.dp), color = LocalColors.current.dim)

/**
 * Small explanatory text under a row, which may wrap to six lines.
 */
@Composable
private fun Hint(text: String) = Small(text, Modifier.padding(horizontal = rowPadH, vertical = 6.dp), maxLines = 6)

/** An enum value by its name: SERIF is "Serif". */
private fun Enum<*>.label() = name.lowercase().replaceFirstChar { it.uppercase() }

/** The login file: one `key=value` line each for the server, username and password. */
private fun loginText(s: Settings) = "server=${s.server}\nusername=${s.username}\npassword=${s.password}\n"

/** Sets the login found in the document at [uri]; returns the answer to show. */
private fun importLogin(context: Context, app: App, uri: Uri): String {
    // FileNotFoundException must be caught before the general Exception, because it is one. That
    // is how a missing file gets its own message instead of the general unreadable one.
    val text = try {
        CredentialsShare.readText(context, uri)
    } catch (e: FileNotFoundException) {
        return context.getString(R.string.credentials_not_a_file)
    } catch (e: Exception) {
        return context.getString(R.string.credentials_unreadable)
    }
    // A NUL or a byte that is not UTF-8 means a picture or some other binary file.
    if ('\u0000' in text || '\uFFFD' in text) return context.getString(R.string.credentials_not_a_file)
    // Only lines holding '=' count, split at the first '=', so "password=a=b" gives the password
    // "a=b". Keys and values are trimmed. For a repeated key, associate keeps the last line. Keys
    // other than the three, and empty values, are dropped, so a line "server=" never clears the
    // server.
    val found = text.lines().filter { '=' in it }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
        .filterKeys { it == "server" || it == "username" || it == "password" }
        .filterValues { it.isNotEmpty() }
    // With no usable line, the settings stay untouched and only the message is returned.
    if (found.isEmpty()) return context.getString(R.string.credentials_nothing)
    // A key the file lacks keeps its current value; a file holding only "username=x" changes the
    // username alone.
    app.prefs.update {
        it.copy(
            server = found["server"] ?: it.server,
            username = found["username"] ?: it.username,
            password = found["password"] ?: it.password,
        )
    }
    val server = found["server"]
    // Names the server in the message only when the file gave one, since the username and password
    // are not shown.
    return if (server != null) context.getString(R.string.credentials_imported_from, server)
    else context.getString(R.string.credentials_imported)
}
