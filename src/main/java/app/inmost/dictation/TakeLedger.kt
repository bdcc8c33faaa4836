package app.inmost.dictation

import android.content.Context

/**
 * One bit, remembered across processes: a take was open. If it is still set when the next process
 * starts, the take ended with the process and nothing was typed.
 *
 * Written with commit, not apply, so the bit is on disk when [open] or [close] returns.
 */
class TakeLedger(private val read: () -> Boolean, private val write: (Boolean) -> Unit) {
    fun open() = write(true)

    fun close() = write(false)

    /**
     * Returns the note for a take that was open when the process died, or null when none was.
     * Returning the note clears the bit.
     */
    fun recover(): String? =
        if (read()) {
            // Cleared before returning, so the lost take is reported once only.
            close()
            LOST
        } else {
            null
        }

    companion object {
        const val LOST = "The last dictation was stopped with the app, so nothing was typed."

        private const val PREFS = "inmost"
        private const val OPEN = "take_open"

        fun of(context: Context): TakeLedger {
            // The application context keeps the ledger from holding on to a shorter-lived context.
            val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            return TakeLedger(
                read = { prefs.getBoolean(OPEN, false) },
                write = { value -> prefs.edit().putBoolean(OPEN, value).commit() },
            )
        }
    }
}
