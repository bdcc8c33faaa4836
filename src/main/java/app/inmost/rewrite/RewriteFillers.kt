/*
 * Marks which transcript words belong to filler phrases, comparing lowercased words against the
 * generated phrase list.
 */
package app.inmost.rewrite

/** Filler phrases, matched word by word. */
object RewriteFillers {

    val phrases: List<List<String>> = RewriteFillersGenerated.phrases
    val spoken: String = phrases.joinToString(", ") { it.joinToString(" ") }

    /** The fillers that are single words. */
    val singleWords: Set<String> = phrases.filter { it.size == 1 }.map { it.first() }.toSet()

    /** Which words are fillers. */
    fun mask(words: List<String>): List<Boolean> {
        val lower = words.map { it.lowercase() }
        val hit = BooleanArray(words.size)
        for (filler in phrases) {
            val last = lower.size - filler.size
            // When a phrase is longer than the transcript, last is negative and the range is
            // empty. Overlapping matches are all marked, so "you know um" marks three words.
            for (i in 0..last) {
                // Exact comparison means a word with punctuation attached, such as "um,", does not
                // match.
                if (lower.subList(i, i + filler.size) == filler) {
                    for (j in i until i + filler.size) hit[j] = true
                }
            }
        }
        return hit.toList()
    }
}
