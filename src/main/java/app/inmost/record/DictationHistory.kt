package app.inmost.record

import app.inmost.trial.FreeWords

/** How the history counts and dates its entries. */
object DictationHistory {
    /** Words as the free-word allowance counts them, so both counts agree. */
    fun wordsIn(text: String): Int = FreeWords.wordCount(text)

    /** A row's age as a person says it: "Just now", "5 min ago", "3 h ago", "Yesterday", "4 days ago". */
    fun relativeTime(now: Long, at: Long): String {
        val minutes = (now - at).coerceAtLeast(0) / 60_000
        val hours = minutes / 60
        val days = hours / 24
        return when {
            minutes < 1 -> "Just now"
            hours < 1 -> "$minutes min ago"
            days < 1 -> "$hours h ago"
            days == 1L -> "Yesterday"
            else -> "$days days ago"
        }
    }
}
