package app.inmost.record

/**
 * Running counts of what was dictated: how many takes, how many words, how many
 * seconds, and how many takes on each recent day.
 */
data class Tally(
    val takes: Int = 0,
    val words: Int = 0,
    val seconds: Int = 0,
    /** The day number mapped to how many things were said then. */
    val days: Map<Long, Int> = emptyMap(),
) {
    /** Counts one thing placed in the bubble. */
    fun plus(text: String, length: Int, day: Long): Tally = copy(
        takes = takes + 1,
        words = words + DictationHistory.wordsIn(text),
        seconds = seconds + length.coerceAtLeast(0),
        days = pruned(days + (day to (days[day] ?: 0) + 1), day),
    )

    /**
     * Uncounts one thing as if it had never been counted: its words and seconds leave,
     * and so does its mark on that day. No count goes below zero.
     */
    fun minus(text: String, length: Int, day: Long): Tally {
        val onThatDay = days[day] ?: 0
        return copy(
            takes = (takes - 1).coerceAtLeast(0),
            words = (words - DictationHistory.wordsIn(text)).coerceAtLeast(0),
            seconds = (seconds - length.coerceAtLeast(0)).coerceAtLeast(0),
            days = when {
                // A count of one or none removes the day, so no zero entries stay. A day already
                // pruned reads as 0, and removing it changes nothing.
                onThatDay <= 1 -> days - day
                else -> days + (day to (onThatDay - 1))
            },
        )
    }

    /** Keeps only the last [DAYS_KEPT] days, so the map never grows without end. */
    private fun pruned(source: Map<Long, Int>, day: Long): Map<Long, Int> {
        // Example: on day 100, earliest is 93, so days 93 to 100 are kept, eight in all. Older
        // days are dropped only when something is added.
        val earliest = day - (DAYS_KEPT - 1)
        return source.filterKeys { it >= earliest }
    }

    companion object {
        /** A week plus the day in hand. */
        const val DAYS_KEPT = 8
    }
}
