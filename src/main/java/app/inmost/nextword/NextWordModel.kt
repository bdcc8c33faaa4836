package app.inmost.nextword

/** A next-word backend. */
interface NextWordModel {
    /**
     * warm compares this with BUILD_SWITCH to tell whether the backend is already loaded.
     */
    val name: String

    /** Up to [limit] words likely to follow [before], best first. */
    fun predict(before: String, limit: Int): List<String>

    /** How well [word] fits after [before]; 0.0 is no opinion. */
    fun score(before: String, word: String): Double = 0.0

    /** Whether the model can say anything about [word] after [before]. */
    fun knows(before: String, word: String): Boolean = true

    /** The model's word list, most common first, or empty if it has none. */
    fun vocabulary(): List<String> = emptyList()

    /**
     * [candidates] by [score], highest first, then shorter, then alphabetical, cut to [limit]. Empty when every candidate scores 0.0.
     */
    fun rank(before: String, candidates: List<String>, limit: Int = candidates.size): List<String> {
        // Each candidate is scored once; a repeated candidate shares one score but stays repeated
        // in the result.
        val scores = candidates.associateWith { score(before, it) }
        // All zeros means no opinion, and an empty result makes rerank keep the order.
        if (scores.values.all { it == 0.0 }) return emptyList()
        return candidates.sortedWith(
            compareByDescending<String> { scores.getValue(it) }.thenBy { it.length }.thenBy { it }
        ).take(limit)
    }
}
