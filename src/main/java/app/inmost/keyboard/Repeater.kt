package app.inmost.keyboard

/**
 * Hold-to-repeat timing for auto-repeating keys.
 *
 * 400 ms of hold, then single keys every 55 ms, and after the 8th repeat a
 * word at a time.
 */
object Repeater {

    /** How long the key must stay down before repeating starts. */
    const val HOLD_MS = 400L

    /** Interval between presses. */
    const val EVERY_MS = 55L

    /** Repeats after which deletion switches to whole words. */
    const val WORD_AFTER = 8

    /** Safety cap on the number of repeats. */
    const val MAX_REPEATS = 240

    /**
     * Strictly greater: repeats one to eight remove letters, the ninth onward words.
     */
    fun wordDelete(repeats: Int) = repeats > WORD_AFTER

    /**
     * 240 repeats at 55 ms stop after about 13.2 s.
     */
    fun done(repeats: Int) = repeats >= MAX_REPEATS
}
