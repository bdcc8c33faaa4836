package app.inmost.dictation

/**
 * Writes a take's story through [write]: how it began, whether the capture was
 * lost or the engine ended it by itself, and how it ended.
 *
 * The flags belong to a take, so they are reset where a take begins rather than
 * where one ends.
 */
class TakeStory(
    private val write: (String) -> Unit,
    private val micAllowed: () -> Boolean = { true },
) {

    // Both flags are read only by ended(), and only began() clears them.
    var captureLost = false
        private set
    var endedItself = false
        private set
    // Closed by every ending, so a later abandoned() or ended() for the same take writes nothing.
    private var open = false

    /** Opens a take and resets its flags; they are read when the take ends. */
    fun began(trigger: String, engine: String) {
        captureLost = false
        endedItself = false
        open = true
        write(TakeLog.start(trigger, engine))
    }

    fun micRefused(reason: String) = write(TakeLog.micRefused(reason))

    /** The capture was closed under the take. */
    fun captureClosed() {
        captureLost = true
    }

    /** The engine ended the take on its own. */
    fun stoppedItself() {
        endedItself = true
    }

    /** Ends a take whose microphone never opened, with nothing heard. */
    fun neverOpened() {
        write(TakeLog.end(0, 0f, TakeLog.NEVER_OPENED))
        open = false
    }

    /**
     * The take is gone. A lost line is written unless [closed] says the take
     * was closed deliberately.
     */
    fun lost(closed: Boolean = false) {
        if (!closed) write(TakeLog.lost())
        open = false
    }

    /**
     * The take was abandoned; its end is written with what was heard, unless the
     * take is no longer open or [closed] says it was closed deliberately.
     */
    fun abandoned(length: TakeLength, closed: Boolean, why: String) {
        // An abandoned() after ended() or neverOpened() finds the take closed and adds no second
        // end.
        if (open && !closed) write(TakeLog.end(length.bytes, length.seconds, why))
        open = false
    }

    /** The take was dropped with nothing heard; only the reason is written. */
    fun dropped(why: String) = write(TakeLog.dropped(why))

    fun fellBack(why: String) = write(TakeLog.fellBack(why))

    /**
     * The take is over and everything it has to say fits on one line. Does
     * nothing once the take is no longer open.
     *
     * @param stats what the take captured.
     * @param rejection why the take was let go; null when it should have been
     *  inserted.
     * @param failed whether the take failed.
     * @param why a reason written in place of the take's own ending; when given,
     *  [rejection] is not used.
     */
    fun ended(
        stats: AudioStats,
        rejection: Rejection? = null,
        failed: Boolean = false,
        why: String? = null,
    ) {
        // A repeat call, or one after lost(), abandoned() or neverOpened(), writes nothing.
        if (!open) return
        // When why is given, the rejection and both flags are left out of the line.
        val end = why
            ?.let { TakeLog.end(stats.bytes, stats.seconds, it) }
            ?: TakeLog.ended(
                stats, rejection, (rejection != null || failed) && !micAllowed(),
                captureLost, endedItself, failed,
            )
        write(end)
        open = false
    }
}
