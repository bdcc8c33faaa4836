package app.inmost.keyboard

import java.util.HashSet

object SuggestionStrip {

    /** Counts the picker offers. */
    val counts: List<Int>
        get() = (MIN..MAX).toList()

    /** Fewest chips per strip. */
    const val MIN = 3

    /** Most chips per strip. */
    const val MAX = 7

    /** Default chips per strip. */
    const val DEFAULT = 5

    /**
     * A count outside 3–7 is pulled into range; 9 becomes 7.
     */
    fun clamp(count: Int): Int = count.coerceIn(MIN, MAX)

    /** True when [context] has no letter or digit. */
    fun blank(context: String): Boolean = context.none { it.isLetterOrDigit() }

    /** Whether the language model may answer: not for a blank context. */
    fun asksModel(context: String): Boolean = !blank(context)

    /**
     * First [limit] non-blank entries from history followed by the model's
     * [predicted], skipping case-insensitive duplicates. History is placed
     * ahead so learned words show first.
     */
    fun merge(history: List<String>, predicted: List<String>, limit: Int): List<String> {
        val seen = HashSet<String>(history.size + predicted.size)
        val out = ArrayList<String>(limit)
        // History first, so its spelling wins when a duplicate differs only in case.
        for (word in history + predicted) {
            if (word.isBlank()) continue
            // Keyed lowercase, so "The" after "the" is dropped.
            if (!seen.add(word.lowercase())) continue
            out.add(word)
            // With limit 0 this never matches after an add, so every entry is kept.
            if (out.size == limit) break
        }
        return out
    }
}
