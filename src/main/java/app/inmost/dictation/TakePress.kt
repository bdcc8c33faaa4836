package app.inmost.dictation

// What a press on the keyboard's single button does: no capture means
// Start, a capture means Stop, and a take still being heard means Wait.
//
// No Android types in here.
enum class TakePress {
    /** Nothing is being heard: pressing starts a take. */
    START,

    /** A take is being recorded: pressing ends it. */
    STOP,

    /** A take is still being heard: pressing does nothing. */
    WAIT;

    companion object {
        /** Status while a rewrite is still running. */
        const val STILL_REWRITING = "Still rewriting"

        /** Status while a take is still being transcribed. */
        const val STILL_TRANSCRIBING = "Still transcribing"

        /**
         * Recording outranks hearing. A new take being recorded while the last is still being
         * heard answers STOP, not WAIT.
         */
        fun of(listening: Boolean, hearing: Boolean): TakePress = when {
            listening -> STOP
            hearing -> WAIT
            else -> START
        }
    }
}
