package app.inmost.dictation

import android.os.Handler

/**
 * Conveys a running take's level to the meter.
 *
 * Every [TICK_MS] while running, the fresh audio is read and, if there is any,
 * its level is passed to [onLevel]. After [stop] no further tick is posted.
 */
class VoiceMeter(
    private val samples: (Int) -> PcmTail,
    private val onLevel: (Float) -> Unit,
    private val handler: Handler,
) {

    val animating: Boolean get() = running
    private var running = false
    private val fresh = FreshPcm(samples)

    private val tick = object : Runnable {
        override fun run() {
            val audio = fresh.next()
            // An empty read leaves the meter at its last level.
            if (audio.isNotEmpty()) onLevel(VoiceLevel.of(audio))
            // Checked on each run, so a tick that runs after stop() posts no successor.
            if (running) handler.postDelayed(this, TICK_MS)
        }
    }

    fun start() {
        // A second start would add a second tick chain and double the rate.
        if (running) return
        running = true
        handler.postDelayed(tick, TICK_MS)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(tick)
    }

    companion object {
        const val TICK_MS = 100L
    }
}
