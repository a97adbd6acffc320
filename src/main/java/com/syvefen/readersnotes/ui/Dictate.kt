/*
 * Compose pieces for dictation that draw the state shared in DictateService.Live: a thin progress
 * bar, per-note status text, a start/stop row and a tappable language label. rememberDictate
 * decides how a start happens. With the mic permission it starts the service right away; without
 * it, it asks first and starts from the permission result. DictateRow switches between a start row
 * and a stop row based on Live.recording. spokenName turns the language codes that Live holds into
 * names for the status text and the label.
 */
package com.syvefen.readersnotes.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.syvefen.readersnotes.DictateService
import com.syvefen.readersnotes.R
import java.util.Locale

@Composable
fun Progress(progress: Float, modifier: Modifier = Modifier) {
    val c = LocalColors.current
    // The bar is 3dp tall. A grey rule fills its middle third as the track, then the foreground
    // fill covers the full height for the fraction given, so a 300px width at 0.4 fills 120px.
    // DictateRow clamps the fraction to 0..1 before passing it.
    Canvas(modifier.fillMaxWidth().height(3.dp)) {
        drawRect(
            c.rule,
            topLeft = Offset(0f, size.height / 3f),
            size = Size(size.width, size.height / 3f)
        )
        drawRect(c.fg, size = Size(size.width * progress, size.height))
    }
}

/**
 * Words for the phase the service reports for this note; null when the service is not working on it.
 */
@Composable
fun dictationStatus(noteId: String): String? {
    val l = DictateService.Live
    // The phase branches come before the language branch, so a known language is named only
    // outside the model and language phases. For example, phase "model" at percent 40 on this note
    // gives the phase_model text with 40.
    return when {
        l.workingOn == noteId && l.phase == "model" -> stringResource(R.string.phase_model, l.percent)
        l.workingOn == noteId && l.phase == "language" -> stringResource(R.string.phase_language)
        l.workingOn == noteId && l.language.isNotEmpty() ->
            stringResource(R.string.phase_transcribe_lang, spokenName(LocalContext.current, l.language), l.percent)
        l.workingOn == noteId -> stringResource(R.string.phase_transcribe, l.percent)
        else -> null
    }
}

/** Mic permission, then the foreground service. Without the mic permission it asks for it first. */
@Composable
fun rememberDictate(target: () -> String): () -> Unit {
    val context = LocalContext.current
    val refused = stringResource(R.string.dictate_refused)
    val launch = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { if (micGranted(context)) DictateService.start(context, target()) else DictateService.Live.message = refused }
    // target() is called at tap time, so the service gets the note id current then, not the one
    // from when this was remembered.
    return {
        if (micGranted(context)) DictateService.start(context, target())
        else launch.launch(
            buildList {
                add(Manifest.permission.RECORD_AUDIO)
                // POST_NOTIFICATIONS is asked for only from API 33, the first level where it is a
                // runtime permission.
                if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
            }.toTypedArray(),
        )
    }
}

private fun micGranted(ctx: Context) =
    ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Row that starts dictation. While recording it shows a level bar and the elapsed time, and a tap stops it.
 */
@Composable
fun DictateRow(subtitle: String? = null, target: () -> String) {
    val context = LocalContext.current
    val tokens = LocalTypo.current
    val live = DictateService.Live
    val tick = rememberTick()
    val dictate = rememberDictate(target)

    Column {
        if (live.recording) {
            // Input level, clamped to the bar's range.
            val row = cardMargins()
            // The bar takes the card margins on each side only when tiles are on. Otherwise it
            // runs edge to edge.
            Progress(
                live.level.coerceIn(0f, 1f),
                Modifier.padding(start = if (LocalColors.current.tiles) row.first else 0.dp,
                    end = if (LocalColors.current.tiles) row.second else 0.dp),
            )
            TextRow(
                "\u25a0 " + DictateService.clock(live.elapsedMs),
                accent = true,
                secondary = subtitle,
                textSize = tokens.title,
                onClick = {
                    tick()
                    DictateService.stop(context)
                },
            )
        } else {
            TextRow(
                "\u25cf " + stringResource(R.string.dictate),
                secondary = subtitle,
                textSize = tokens.title,
                onClick = {
                    tick()
                    dictate()
                },
            )
        }
    }
}

/** Display name of a language code in the device's language. A blank code means automatic;
 *  a code without a display name is shown as the code itself. */
fun spokenName(ctx: Context, code: String): String {
    if (code.isBlank()) return ctx.getString(R.string.language_auto)
    // The name is given in the device's default language, so "de" shows as "German" on an English
    // device. A tag with no display name gives an empty string, which falls back to the code.
    val name = Locale.forLanguageTag(code).getDisplayLanguage(Locale.getDefault())
    return name.ifBlank { code }
}

/**
 * The dictation language setting, or the language last heard. Tappable.
 * [noteId] lets us show what was heard only when it is about this note.
 */
@Composable
fun DictateLanguage(setting: String, noteId: String? = null, onClick: () -> Unit) {
    val context = LocalContext.current
    // What was heard is ignored unless a noteId is given and it matches the note it belongs to.
    // Otherwise the label shows the setting.
    val heard = DictateService.Live.heard?.takeIf { noteId != null && it.noteId == noteId }
    val text = when {
        heard == null -> stringResource(R.string.dictate_language, spokenName(context, setting))
        // An empty setting means detection was automatic, so only the heard language is shown.
        // Otherwise the text shows both the heard language and the configured one.
        heard.setting.isEmpty() -> stringResource(R.string.language_heard, spokenName(context, heard.language))
        else -> stringResource(R.string.language_heard_setting,
            spokenName(context, heard.language), spokenName(context, heard.setting))
    }
    Small(
        text,
        Modifier.padding(horizontal = rowPadH).padding(bottom = 6.dp).noRippleClickable(onClick = onClick),
        maxLines = 2,
    )
}
