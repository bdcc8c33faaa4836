package app.inmost.dictation

import android.os.Handler

/**
 * Watches the take while it runs and hands over the moment the [endpointer]
 * finds its end, polling the fresh audio every [POLL_MS].
 */
class TakeWatch(
    private val samples: (Int) -> PcmTail,
    private val endpointer: Endpointer,
    private val onEnd: (Endpointer.End) -> Unit,
    private val handler: Handler,
) {

    private val fresh = FreshPcm(samples)

    private val tick = object : Runnable {
        override fun run() {
            // Each tick counts as POLL_SECONDS of elapsed time, whatever the real delay was.
            val end = endpointer.update(fresh.next(), POLL_SECONDS)
            if (end != null) {
                onEnd(end)
                // Once an end is found no tick is posted again, so the watch stops by itself.
                return
            }
            handler.postDelayed(this, POLL_MS)
        }
    }

    // Each tick reads only the audio that arrived since the last one.
    fun start() {
        handler.postDelayed(tick, POLL_MS)
    }

    fun stop() = handler.removeCallbacks(tick)

    companion object {
        const val POLL_MS = 300L

        // 300 / 1000f = 0.3 seconds.
        const val POLL_SECONDS = POLL_MS / 1000f

        const val SLICE_SAMPLES = 4800
    }
}
