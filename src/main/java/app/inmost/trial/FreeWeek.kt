package app.inmost.trial

/**
 * Wording for the trial and the Free week, in the Settings rows and
 * in the flow.
 */
object FreeWeek {
    /** Settings row label. */
    const val label = "Free week"
    /** Settings row value once the trial is over. */
    const val ended = "Ended"
    /** What the flow says once the week's words are spent. */
    const val out = "Out of free words until Monday"

    /** Settings row value. Null when there is no trial to show. */
    fun value(state: TrialState): String? =
        when (state) {
            is TrialState.Trial -> daysLeft(state.daysLeft)
            TrialState.Free -> ended
            // A licence has no trial to show.
            TrialState.Licensed -> null
        }

    /** "5 days left" / "1 day left". */
    fun daysLeft(count: Int): String = "${days(count)} left"

    /** "5 days" / "1 day". */
    fun days(count: Int): String =
        if (count == 1) "1 day" else "$count days"

    /**
     * The flow's line about the free words left this week: shown on
     * Free once they are out or at most [FreeWords.LOW] remain, null
     * otherwise.
     */
    fun line(state: TrialState, wordsLeft: Int): String? =
        when {
            // The order matters: any state other than Free shows nothing, even when no words are
            // left.
            state != TrialState.Free -> null
            wordsLeft <= 0 -> out
            // With LOW at 500, 501 left gives null and 500 gives "500 words left this week".
            wordsLeft > FreeWords.LOW -> null
            wordsLeft == 1 -> "1 word left this week"
            else -> "${FreeWords.words(wordsLeft)} words left this week"
        }
}
