// Stand-in for sherpa-onnx's native decoder (libsherpa-onnx-jni), which no registry serves and no
// model here can feed. Both recognizers hear by one plain rule, computed from the samples: audio is
// cut into 20 ms frames, a frame is voiced when its RMS reaches LOUD, and each stretch of voiced
// frames is heard as one token of the tokens file, the one at (frames in the stretch) modulo the
// number of tokens. Silence gives "", sound gives words.
package com.k2fsa.sherpa.onnx

import java.io.File
import kotlin.math.sqrt

/** RMS at or above which a frame counts as voiced (about -34 dBFS). */
private const val LOUD = 0.02f

/** Frames per second: 20 ms frames. */
private const val FRAMES_PER_SECOND = 50

/**
 * What loading a model checks: every model file the config names exists, and the tokens file
 * holds tokens (the first field of each "symbol id" line). A failure throws an Exception.
 */
internal fun loadTokens(tokens: String, models: List<String>): List<String> {
    val named = models.filter { it.isNotEmpty() }
    require(named.isNotEmpty()) { "the config names no model file" }
    for (path in named + tokens) require(File(path).isFile) { "$path does not exist" }
    return File(tokens).readLines().mapNotNull { it.trim().split(' ', '\t').first().ifEmpty { null } }
        .also { require(it.isNotEmpty()) { "$tokens holds no tokens" } }
}

/** One stream's audio and what has been heard of it so far. */
internal class Hearing(private val tokens: List<String>) {
    private var pending = FloatArray(0)
    private var at = 0
    private var frame = 16000 / FRAMES_PER_SECOND
    private var run = 0
    private val heard = mutableListOf<String>()

    val text: String get() = heard.joinToString(" ")

    /** Whether a voiced stretch is still open. */
    val open: Boolean get() = run > 0

    fun accept(samples: FloatArray, sampleRate: Int) {
        frame = sampleRate / FRAMES_PER_SECOND
        pending = pending.copyOfRange(at, pending.size) + samples
        at = 0
    }

    /** Whether a whole frame waits to be heard. */
    fun waiting(): Boolean = pending.size - at >= frame

    /** Hears the next frame. */
    fun step() {
        var sum = 0.0
        for (i in at until at + frame) sum += pending[i] * pending[i]
        at += frame
        if (sqrt(sum / frame) >= LOUD) run++ else close()
    }

    /** Ends the open stretch, if any, as one token. */
    fun close() {
        if (run > 0) heard += tokens[run % tokens.size]
        run = 0
    }
}
