package app.inmost.bubble

import android.os.Handler

/** What a debug dictation harness may read and do in the bubble service. */
internal interface HarnessHost {
    val handler: Handler
    val listeningToMicrophone: Boolean
    val takeInFlight: Boolean
    val bubbleShown: Boolean

    /** Shows words heard so far on the pill. */
    fun preview(text: String)
    fun showCancelChip(visible: Boolean)

    /** Puts text into the focused field without keeping it in the history. */
    fun sendToCursor(text: String)

    /** Returns the bubble to ready. */
    fun settle()
}

/** A take driven by a debug harness instead of the microphone; this build attaches none. */
internal interface Harness {
    val taking: Boolean
    fun end()
    fun abort()
}
