package app.inmost.engines

import android.util.Log

import com.k2fsa.sherpa.onnx.OnlineRecognizer
import com.k2fsa.sherpa.onnx.OnlineRecognizerConfig
import com.k2fsa.sherpa.onnx.OnlineStream

/**
 * The recogniser configured to listen while you talk.
 *
 * It is handed audio of a take that has not finished yet, and gives back its
 * guess so far. The native recogniser is built lazily, on first use, and all
 * access to it is serialised on one lock.
 */
class StreamingSpeech(
    private val config: OnlineRecognizerConfig,
) : OnlineEars {

    /**
     * A Kotlin lazy whose initialiser throws keeps no value, so a failed build is tried again on
     * the next access.
     */
    private val recognizer: OnlineRecognizer by lazy {
        // Every path in the config is an absolute file, so no asset manager.
        OnlineRecognizer(config = config)
    }

    fun ready(): Boolean = try {
        recognizer
        true
    } catch (e: Exception) {
        // Touching the recognizer builds it, which is the step that can
        // fail. A failure is logged and reported, not thrown.
        Log.e(TAG, "the streaming recognizer would not build", e)
        false
    }

    override fun open(): OnlineEar = Ear()

    /** One take being read. Owns its native stream, frees it on release. */
    private inner class Ear : OnlineEar {
        private var native: OnlineStream? = null

        private fun stream(): OnlineStream =
            native ?: recognizer.createStream().also { native = it }

        override fun accept(samples: FloatArray) = synchronized(lock) {
            // SAMPLE_RATE must match the sample rate in the plan's featConfig; decoding right away
            // keeps words() current.
            stream().acceptWaveform(samples, LocalSpeech.SAMPLE_RATE)
            drain()
        }

        override fun words(): String = synchronized(lock) {
            recognizer.getResult(stream()).text.trim()
        }

        override fun finish(): String = synchronized(lock) {
            // Tell the stream it is over, then decode out whatever the
            // recognizer was still holding.
            stream().inputFinished()
            drain()
            recognizer.getResult(stream()).text.trim()
        }

        // A second release finds no stream and does nothing.
        override fun release() = synchronized(lock) {
            native?.release()
            native = null
        }

        // Runs only under lock. Decodes until the recognizer has no ready frames.
        private fun drain() {
            while (recognizer.isReady(stream())) {
                recognizer.decode(stream())
            }
        }
    }

    private companion object {
        const val TAG = "InmostStreaming"
    }

    /**
     * One lock for the engine, not one per Ear, so every take opened from it is serialised against
     * the others.
     */
    private val lock = Any()
}
