package app.inmost.dictation

// The sentences shown when a take ends with nothing typed. Kept in one
// place so the status line and the notice say the same thing.
object TakeNotice {

    /** The take had voice in it, but no words came out of it. */
    const val SILENT =
        "The last dictation had no words in it, so nothing was typed."

    /** The microphone permission was taken away during the take. */
    const val PERMISSION_GONE =
        "The microphone was turned off. Allow it and try again."

    /** The microphone stopped after it had delivered audio. */
    const val CAPTURE_LOST =
        "Microphone stopped"

    /** The microphone delivered no audio at all. */
    const val MIC_EMPTY =
        "The microphone sent no audio. Check it."

    /** Audio arrived and held no voice. */
    const val NO_VOICE =
        "Nothing was heard. Check the microphone or the room."

    /** The engine is installed, but it failed. */
    const val FAILED =
        "The engine failed, so nothing was typed."

    /** There is no engine on this phone. */
    const val NOT_INSTALLED =
        "The engine is not installed, so nothing was typed."

    /** The person canceled the take. */
    const val CANCELED =
        "Canceled. Nothing was typed."

    /** The last dictation ended before its words were typed. */
    const val ENDED =
        "The last dictation ended before it was typed."

    /** The sentence for an engine that gave no words: failed, or not installed. */
    fun engine(installed: Boolean): String =
        if (installed) FAILED else NOT_INSTALLED

    /** The status line's short form of [engine]. */
    fun engineStatus(installed: Boolean): String =
        if (installed) "Engine failed" else "No dictation engine"

    /**
     * The order matters. A lost permission wins over everything. A lost capture counts only once
     * bytes arrived, and one that closed with none reads as an empty microphone.
     */
    fun silent(stats: AudioStats, captureLost: Boolean = false, permissionLost: Boolean = false): String = when {
        // The microphone was switched off mid-take, so there is nothing
        // in the recording to judge. This goes first because the rules
        // cannot be run: the audio is not bad, it is not there.
        permissionLost -> PERMISSION_GONE

        // The microphone closed on its own after audio had arrived: say
        // the microphone stopped.
        captureLost && stats.bytes > 0 -> CAPTURE_LOST

        // Nothing ever came off the microphone. Named before the audio
        // is counted, so a dead microphone does not read as "no voice".
        stats.bytes == 0 -> MIC_EMPTY

        // There was voice but no words, which is the case the rules refused for content rather
        // than for silence.
        stats.hasSpeech -> SILENT
        else -> NO_VOICE
    }
}
