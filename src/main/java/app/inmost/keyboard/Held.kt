package app.inmost.keyboard

import android.util.Log
import android.widget.LinearLayout

import app.inmost.insertion.InsertOnce

/** Hold the words until you say so, and show them on the bar. */
internal fun InmostIme.hold(take: String, text: String, seconds: Int = 0) {
    // Replaces any words already held.
    held = HeldWords(take, text, seconds)
    showHeld()
    Log.i(TAG, "held: dictation=$take chars=${text.length}")
}

/** The board with the words waiting in it, asking to be inserted. */
internal fun InmostIme.showHeld() {
    val words = held ?: return
    // Reset first so the status shows only the held words.
    resetStatus()
    showStatusContent(words.text)
    // Tapping the result asks nothing else of you: place the words where you stand.
    status.isClickable = true
    status.setOnClickListener { insertHeld() }
}

/** Place the held words and return to waiting. */
internal fun InmostIme.insertHeld() {
    val words = held ?: return
    // Cleared before delivering, so a refused delivery still drops the words and a second tap
    // finds nothing.
    held = null
    // Refused means nothing was placed, so the bar is left as it is.
    if (deliver(words.take, words.text, words.seconds) == InsertOnce.Result.REFUSED) return
    showResting()
}

/** Paint the record key for whether the mic is open. */
internal fun InmostIme.paintRecord() {
    val key = micKey ?: return
    paint(key, KeyboardLayout.micKey())
    // The key reads as stop while the mic is open, and as record otherwise.
    key.contentDescription = if (dictating) STOP_DESCRIPTION else RECORD_DESCRIPTION
    // The cancel key belongs to an open mic: it is added while dictating and removed once the mic closes.
    if (!dictating) {
        // Leaving dictation removes the cancel key from the row if it is there.
        cancelKey?.let { barRow?.removeView(it) }
        cancelKey = null
        return
    }
    val row = barRow ?: return
    // The cancel key is added only when it is not already in the row.
    if (cancelKey == null) {
        val control = KeyboardLayout.BarControl("", CANCEL_DESCRIPTION,
            KeyboardLayout.BarAction.CANCEL, Glyph.CANCEL)
        // Index 2 places it after the mic key when there is one; without a mic key it goes at
        // index 1.
        val slot = if (micKey != null) 2 else 1
        val params = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = dp(5) }
        row.addView(controlView(control), slot, params)
    }
}

/** Forget held words the surface moved on from. */
internal fun InmostIme.dropHeld() {
    // Logs only when something was actually held.
    if (held == null) return
    held = null
    Log.i(TAG, "held words dropped with the field")
}

const val RECORD_DESCRIPTION = "Start dictation"
const val STOP_DESCRIPTION = "Stop dictation"
const val CANCEL_DESCRIPTION = "Cancel dictation"
