package app.inmost.dictation

import java.util.Locale

// The lines a take writes to the device log. The words themselves are
// never logged -- only what was heard (the bytes, the seconds, whether
// there was any voice at all) and what the rules made of it.
object TakeLog {

    // -----------------------------------------------------------------
    // Why a take was worth nothing, in plain words rather than a code.
    // -----------------------------------------------------------------

    const val CANCELED = "canceled by the person"
    const val ABANDONED = "left before it was typed"
    const val STOPPED_WITH_APP = "stopped with the app"
    const val NEVER_OPENED = "the microphone never opened"

    // Why a take could not start.
    const val REFUSED_BUSY = "busy"
    const val REFUSED_PERMISSION = "permission"
    const val REFUSED_UNAVAILABLE = "would not start"

    // The engine a take ran on.
    const val CLOUD = "cloud"
    const val PHONE = "phone"

    /** A number field, and these are not numbers. */
    const val FIELD_REFUSED = "the field only takes numbers"

    /** Replaced by a debug-screen insert. */
    const val DEBUG_INSERT = "replaced by a debug insert"

    // -----------------------------------------------------------------
    // "Heard nothing", always in the same words.
    // -----------------------------------------------------------------

    private fun heardNothing(reason: String): String = "heard nothing ($reason)"

    // --- How a take ended, and why nothing was heard ---
    private const val NO_VOICE = "no voice in the recording"
    private const val MIC_EMPTY = "the microphone delivered nothing"
    private const val NO_WORDS = "no words in the recording"
    private const val PERMISSION = "permission lost"
    private const val CLOSED = "capture closed on its own"
    private const val STOPPED = "stopped by the person"
    private const val ENDED = "ended itself"
    private const val ERROR = "error"

    fun start(trigger: String, engine: String): String =
        "take start: trigger=$trigger, engine=$engine"

    fun engine(cloud: Boolean): String = if (cloud) CLOUD else PHONE

    fun fellBack(why: String): String =
        "take fell back to the phone: cloud $why"

    fun micOpened(mic: String): String = "microphone opened: $mic"

    fun micRefused(reason: String): String = "microphone refused: $reason"

    fun firstAudio(): String = "first audio arrived"

    /**
     * Locale.ROOT keeps the decimal point a dot on every device. For example, end(32000, 1.0f,
     * ENDED) gives "take end: 32000 bytes, 1.0s, ended itself".
     */
    fun end(bytes: Int, seconds: Float, why: String): String =
        String.format(Locale.ROOT, "take end: %d bytes, %.1fs, %s", bytes, seconds, why)

    /** A take thrown away, with the reason. */
    fun dropped(why: String): String = "take dropped: $why"

    /** The end line for a finished take: how it ended, or why it came to nothing. */
    fun ended(
        stats: AudioStats,
        rejection: Rejection? = null,
        permissionLost: Boolean = false,
        captureLost: Boolean = false,
        endedItself: Boolean = false,
        failed: Boolean = false,
    ): String {
        // The first flag that is set names how the take ended. Permission outranks a closed
        // capture, which outranks ending itself. With no flag set, the person stopped it.
        val how = when {
            permissionLost -> PERMISSION
            captureLost -> CLOSED
            endedItself -> ENDED
            else -> STOPPED
        }

        val why = when {
            // Checked before anything else: an error outranks every
            // other reason.
            failed -> ERROR

            // A lost permission explains the audio that never came, so
            // it is named rather than the truncation it left behind.
            how == PERMISSION -> PERMISSION

            // A cancel is named ahead of the byte count, so a take canceled before any audio reads
            // as canceled rather than as an empty microphone.
            rejection == Rejection.CANCELED -> CANCELED

            // This comes before the closed check, so a capture that closed having delivered
            // nothing reads as an empty microphone.
            stats.bytes == 0 -> heardNothing(MIC_EMPTY)

            // A take the microphone hung up on is labelled that on its
            // own, before the rules get asked, so a microphone failure
            // does not read like a silence.
            how == CLOSED -> CLOSED

            // Every rejection except a cancel lands here. Voice with no words and no voice at all
            // are told apart by hasSpeech.
            rejection != null -> heardNothing(if (stats.hasSpeech) NO_WORDS else NO_VOICE)

            else -> how
        }

        // By here the reason is only "stopped by the person" or "ended itself", since a lost
        // permission and a closed capture were answered above.
        return end(stats.bytes, stats.seconds, why)
    }

    /** A take whose capture closed on its own, with no [AudioStats] to report. */
    fun lost(): String = end(0, 0f, CLOSED)
}
