package app.inmost.dictation

import android.util.Log
import app.inmost.engines.PartialWords
import kotlin.concurrent.thread

class LiveTranscript(
    private val live: PartialWords,
    private val samples: () -> FloatArray,
    private val onText: (String) -> Unit,
    private val minimumNewSamples: Int = DictationGate.SAMPLE_RATE,
) {
    @Volatile
    private var running = false
    private var worker: Thread? = null
    private val wake = Object()
    // Bumped by every start, so a worker left decoding by an earlier stop ends instead of running on.
    @Volatile
    private var generation = 0

    fun start() {
        if (running) return
        running = true
        val mine = ++generation
        worker = thread(name = "inmost-partial") { loop(mine) }
    }

    fun stop() {
        running = false
        // Waking the waiter lets the loop end without sitting out the rest of the interval.
        synchronized(wake) { wake.notifyAll() }
        // The join waits at most four seconds, so a decode running longer than that is left
        // running after the worker reference is cleared; a later start makes it stale.
        worker?.join(JOIN_MILLIS)
        worker = null
    }

    private fun loop(mine: Int) {
        var decodedUpTo = 0
        while (pause(live.intervalMillis) && mine == generation) {
            val captured = samples()
            // Decoding waits until at least minimumNewSamples have arrived since the last decode,
            // which is one second of audio by default.
            if (captured.size - decodedUpTo < minimumNewSamples) continue

            // decodedUpTo is not advanced here, so the same audio is checked again on the next
            // interval.
            if (!DictationGate.analyze(captured).hasSpeech) continue

            val partial =
                try {
                    live.text(captured)
                } catch (e: Exception) {
                    Log.w(TAG, "partial decode failed", e)
                    // A failed decode leaves decodedUpTo unchanged, so it is retried on the next
                    // interval.
                    continue
                }
            decodedUpTo = captured.size

            // running is checked again because stop may arrive during a decode, and no text should
            // be sent after that.
            if (running && mine == generation && partial.isNotBlank()) onText(partial.trim())
        }
    }

    // Waits up to millis or until stopped; returns whether the transcript is still running.
    private fun pause(millis: Long): Boolean {
        val deadline = System.currentTimeMillis() + millis
        synchronized(wake) {
            while (running) {
                val remaining = deadline - System.currentTimeMillis()
                if (remaining <= 0) break
                try {
                    wake.wait(remaining)
                } catch (_: InterruptedException) {
                    // The interrupt flag is restored, and the loop ends.
                    Thread.currentThread().interrupt()
                    return false
                }
            }
        }
        return running
    }

    companion object {
        private const val TAG = "InmostPartial"

        private const val JOIN_MILLIS = 4_000L
    }
}
