/*
 * Dictation. The foreground service records the microphone (16 kHz mono, 16-bit) for one note
 * while Live.recording holds. When it ends, the samples become a pending job on disk
 * (dictation/<note id>/<time>.pcm), so a blank note is kept; a single worker thread then transcribes the
 * job with whisper and hands the words to the open editor (Live.arrived) or appends them to the
 * note. The job file goes once the words have landed; kick picks up jobs left by an earlier run.
 * Live is Compose state, so the rows and the editor recompose on it.
 */
package com.syvefen.readersnotes

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.syvefen.readers.speech.whisper.WhisperSession
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.abs

class DictateService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val id = intent?.getStringExtra(NOTE)
        // The notification's stop action, or a second start while one records, changes nothing else.
        if (intent?.action == STOP || id == null || Live.recording) {
            if (intent?.action == STOP) stop(this)
            return START_NOT_STICKY
        }
        ServiceCompat.startForeground(
            this, 1, notification(),
            if (Build.VERSION.SDK_INT >= 29) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else 0,
        )
        capturing = id
        Live.noteId = id
        Live.level = 0f
        Live.elapsedMs = 0
        Live.message = ""
        Live.recording = true
        thread(name = "dictate") { record(id, startId) }
        return START_NOT_STICKY
    }

    private fun notification(): Notification {
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.dictation), NotificationManager.IMPORTANCE_LOW),
        )
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_mic)
            .setContentTitle(getString(R.string.dictating))
            .setOngoing(true)
            .addAction(
                0, getString(R.string.stop),
                PendingIntent.getService(
                    this, 0, Intent(this, DictateService::class.java).setAction(STOP), PendingIntent.FLAG_IMMUTABLE,
                ),
            )
            .build()
    }

    /** Reads the microphone until Live.recording ends, then leaves the samples as a job. */
    private fun record(id: String, startId: Int) {
        val out = ByteArrayOutputStream()
        val rec = try {
            AudioRecord(
                MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE),
            )
        } catch (e: Exception) {
            null
        }
        if (rec?.state != AudioRecord.STATE_INITIALIZED) {
            rec?.release()
            Live.message = getString(R.string.dictate_no_mic)
        } else {
            val buf = ShortArray(RATE / 10)
            var samples = 0L
            rec.startRecording()
            while (Live.recording) {
                val n = rec.read(buf, 0, buf.size)
                // A read error (the mic taken away) ends the recording; what came so far is kept.
                if (n < 0) {
                    Live.message = getString(R.string.dictate_stopped)
                    break
                }
                var peak = 0
                for (i in 0 until n) {
                    val s = buf[i].toInt()
                    out.write(s)
                    out.write(s shr 8)
                    peak = maxOf(peak, abs(s))
                }
                samples += n
                Live.level = peak / 32768f
                Live.elapsedMs = samples * 1000 / RATE
            }
            rec.stop()
            rec.release()
            if (samples > 0) {
                val job = File(jobs(this, id).apply { mkdirs() }, "${System.currentTimeMillis()}.pcm")
                job.writeBytes(out.toByteArray())
                queue(application as App, id, job)
            } else if (Live.message.isEmpty()) Live.message = getString(R.string.dictate_no_speech)
        }
        capturing = null
        Live.recording = false
        main.post { stopSelf(startId) }
    }

    object Live {
        var recording by mutableStateOf(false)
        var noteId by mutableStateOf<String?>(null)
        var level by mutableFloatStateOf(0f)
        var elapsedMs by mutableLongStateOf(0L)
        var message by mutableStateOf("")
        /** The note open in the editor, "" when none. */
        var editing by mutableStateOf("")
        var arrived by mutableStateOf<Arrived?>(null)
        var workingOn by mutableStateOf<String?>(null)
        /** "model", "language" or "transcribe". */
        var phase by mutableStateOf("")
        var percent by mutableIntStateOf(0)
        var language by mutableStateOf("")
        var heard by mutableStateOf<Heard?>(null)
    }

    data class Arrived(val noteId: String, val text: String)

    data class Heard(val noteId: String, val language: String, val setting: String)

    companion object {
        private const val RATE = 16000
        private const val NOTE = "note"
        private const val STOP = "com.syvefen.readersnotes.STOP_DICTATION"
        private const val CHANNEL = "dictation"

        private val main = Handler(Looper.getMainLooper())
        private val worker = Executors.newSingleThreadExecutor()
        private val queued = ConcurrentHashMap.newKeySet<String>()
        @Volatile private var capturing: String? = null

        fun start(context: Context, noteId: String) {
            ContextCompat.startForegroundService(context, Intent(context, DictateService::class.java).putExtra(NOTE, noteId))
        }

        @Suppress("UNUSED_PARAMETER")
        fun stop(context: Context) {
            Live.recording = false
        }

        /** Transcribes the jobs an earlier run left. */
        fun kick(context: Context) {
            val app = context.applicationContext as App
            File(context.filesDir, "dictation").listFiles()?.forEach { dir ->
                dir.listFiles()?.sorted()?.forEach { queue(app, dir.name, it) }
            }
        }

        /** Adds dictated words to a note on a line of their own. */
        fun append(app: App, id: String, text: String) {
            val old = app.store.text(id)
            app.store.save(id, if (old.isEmpty() || old.endsWith("\n")) old + text else "$old\n$text")
        }

        /** True while the note's recording or its transcription is still to come. */
        fun pendingFor(context: Context, id: String): Boolean = capturing == id || jobs(context, id).list().orEmpty().isNotEmpty()

        /** m:ss, so 75 000 ms is "1:15". */
        fun clock(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

        /** Where the model for the quality setting is looked for; there is no download. */
        fun modelFile(context: Context, high: Boolean): File =
            File(context.filesDir, if (high) "models/ggml-small.bin" else "models/ggml-base.bin")

        /** The note's recordings still to transcribe, one file each. */
        private fun jobs(context: Context, id: String) = File(context.filesDir, "dictation/$id")

        private fun queue(app: App, id: String, job: File) {
            // A job stays in queued until its file is gone, so kick cannot queue it twice.
            if (queued.add(job.path)) worker.execute { transcribe(app, id, job) }
        }

        private fun transcribe(app: App, id: String, job: File) {
            val setting = app.prefs.settings.value
            val model = modelFile(app, setting.highQuality)
            // Without the model the job waits for it, and so does its note.
            if (!model.isFile) {
                Live.message = app.getString(R.string.dictate_no_model)
                queued.remove(job.path)
                return
            }
            Live.workingOn = id
            Live.phase = "model"
            Live.percent = 0
            Live.language = setting.dictationLanguage
            val words = try {
                WhisperSession(model.path).use { w ->
                    val detect = setting.dictationLanguage.isEmpty()
                    Live.phase = if (detect) "language" else "transcribe"
                    val bytes = ByteBuffer.wrap(job.readBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                    val pcm = FloatArray(bytes.remaining()) { bytes.get(it) / 32768f }
                    // Whisper detects the language before its progress moves.
                    val segments = w.run(pcm, setting.dictationLanguage.ifEmpty { null }, null) { p ->
                        if (p > 0 && Live.phase == "language") {
                            Live.language = w.language()
                            Live.phase = "transcribe"
                        }
                        Live.percent = p
                    } ?: throw Said(app.getString(R.string.dictate_stopped))
                    Live.heard = Heard(id, w.language(), setting.dictationLanguage)
                    segments.joinToString(" ") { it.text }.trim()
                }
            } catch (e: Said) {
                Live.message = e.message.orEmpty()
                null
            } catch (e: Exception) {
                Live.message = app.getString(R.string.dictate_failed)
                null
            } finally {
                Live.workingOn = null
                Live.phase = ""
                Live.percent = 0
            }
            // On the main thread, so the editor cannot close between the check and the hand-over.
            main.post {
                when {
                    words == null -> {}
                    words.isEmpty() -> Live.message = app.getString(R.string.dictate_no_speech)
                    Live.editing == id -> Live.arrived = Arrived(id, words)
                    else -> append(app, id, words)
                }
                job.delete()
                job.parentFile?.delete()
                queued.remove(job.path)
            }
        }
    }
}
