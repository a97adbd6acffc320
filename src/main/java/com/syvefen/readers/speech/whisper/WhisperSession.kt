package com.syvefen.readers.speech.whisper

import java.util.concurrent.atomic.AtomicBoolean

/**
 * A loaded model: create once, transcribe any number of times, close when done.
 */
class WhisperSession(modelPath: String, private val vadModelPath: String? = null) : AutoCloseable {

    private val ptr = WhisperLib.initContext(modelPath).also {
        // A zero handle means the native side could not load the model, so construction fails.
        require(it != 0L) { "cannot load $modelPath" }
    }

    /**
     * Transcribes 16 kHz PCM. Returns segments with times in ms, or null if the native side
     * reports the transcription as cancelled.
     */
    fun run(pcm16k: FloatArray, language: String?, prompt: String?, onProgress: (Int) -> Unit): List<Segment>? {
        // Report native progress every half second until the transcription has finished.
        val done = AtomicBoolean(false)
        val reporter = Thread {
            while (!done.get()) {
                onProgress(WhisperLib.progress())
                // An interrupt during the sleep ends the loop at once instead of waiting up to
                // half a second.
                try { Thread.sleep(500) } catch (e: InterruptedException) { break }
            }
        }.apply { isDaemon = true;
        start() }
        try {
            // A return code of 1 means cancelled, 0 means success, and any other value raises an
            // exception.
            val rc = WhisperLib.fullTranscribe(
                ptr, preferredThreads(), language, prompt, vadModelPath, /* vadSpeechPadMs */ 250, pcm16k,
            )
            when (rc) {
                1 -> return null // cancelled
                0 -> { /* ok */
                }
                else -> throw IllegalArgumentException("whisper failed")
            }
            // Native segment times are in 10 ms units, so a t0 of 150 becomes 1500 ms.
            return (0 until WhisperLib.segmentCount(ptr)).map { i ->
                Segment(
                    t0Ms = WhisperLib.segmentT0(ptr, i) * 10,
                    t1Ms = WhisperLib.segmentT1(ptr, i) * 10,
                    text = WhisperLib.segmentText(ptr, i).trim(),
                )
            }
        } finally {
            // The flag and the interrupt stop the reporter whether the transcription succeeds, is
            // cancelled or throws.
            done.set(true)
            reporter.interrupt()
        }
    }

    /** The language whisper detected in the last transcription. */
    fun language(): String = WhisperLib.detectedLanguage(ptr)

    override fun close() = WhisperLib.freeContext(ptr)
}
