/*
 * A stand-in for the whisper.cpp JNI binding, which is native code not to be had here. It keeps
 * only the members WhisperSession calls and hands the 16 kHz samples on to Debian's pocketsphinx
 * (pocketsphinx_continuous, US English model) for the words. Each line it prints becomes a
 * segment; times come from the sample count. The model file is only checked to exist.
 */
package com.syvefen.readers.speech.whisper

import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object WhisperLib {
    private class Line(val t0: Long, val t1: Long, val text: String)

    private val contexts = ConcurrentHashMap<Long, List<Line>>()
    private val handles = AtomicLong()
    @Volatile private var done = 0

    /** A handle for the model, or 0 when the file is not there. */
    fun initContext(modelPath: String): Long {
        if (!File(modelPath).isFile) return 0
        return handles.incrementAndGet().also { contexts[it] = emptyList() }
    }

    /** 0 on success, -1 when pocketsphinx could not be run. */
    @Suppress("UNUSED_PARAMETER")
    fun fullTranscribe(
        ptr: Long, threads: Int, language: String?, prompt: String?, vadModelPath: String?,
        vadSpeechPadMs: Int, pcm16k: FloatArray,
    ): Int {
        done = 0
        val wav = File.createTempFile("whisper", ".wav")
        try {
            wav.writeBytes(wav(pcm16k))
            val p = ProcessBuilder("pocketsphinx_continuous", "-infile", wav.path)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            val lines = p.inputStream.bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() }
            if (p.waitFor() != 0) return -1
            // In 10 ms units, like whisper's; the lines share the length evenly.
            val end = pcm16k.size / 160L
            contexts[ptr] = lines.mapIndexed { i, s -> Line(end * i / lines.size, end * (i + 1) / lines.size, s) }
            return 0
        } catch (e: IOException) {
            return -1
        } finally {
            wav.delete()
            done = 100
        }
    }

    fun segmentCount(ptr: Long): Int = contexts[ptr]?.size ?: 0
    fun segmentT0(ptr: Long, i: Int): Long = contexts.getValue(ptr)[i].t0
    fun segmentT1(ptr: Long, i: Int): Long = contexts.getValue(ptr)[i].t1
    fun segmentText(ptr: Long, i: Int): String = contexts.getValue(ptr)[i].text

    /** The recognizer has only the English model. */
    @Suppress("UNUSED_PARAMETER")
    fun detectedLanguage(ptr: Long): String = "en"

    /** The share of the running transcription done, 0..100. */
    fun progress(): Int = done

    fun freeContext(ptr: Long) {
        contexts.remove(ptr)
    }

    /** 16-bit mono 16 kHz WAV of samples in -1..1. */
    private fun wav(pcm: FloatArray): ByteArray {
        val data = pcm.size * 2
        val b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
        b.putInt(16).putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
        b.put("data".toByteArray()).putInt(data)
        for (f in pcm) b.putShort((f * 32768f).toInt().coerceIn(-32768, 32767).toShort())
        return b.array()
    }
}
