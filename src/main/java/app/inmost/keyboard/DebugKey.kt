package app.inmost.keyboard

import android.content.BroadcastReceiver

/** Registers no receiver: [register] always returns null. */
object DebugKey {

    /**
     * Always null, so callers must handle a missing receiver.
     */
    fun register(service: InmostIme): BroadcastReceiver? {
        return null
    }
}
