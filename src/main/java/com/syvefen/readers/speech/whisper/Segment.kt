package com.syvefen.readers.speech.whisper

/** One stretch of transcribed text, with its start and end in ms. */
data class Segment(val t0Ms: Long, val t1Ms: Long, val text: String)

/** Threads for a transcription: the device's cores, at least one and at most four. */
fun preferredThreads(): Int = Runtime.getRuntime().availableProcessors().coerceIn(1, 4)
