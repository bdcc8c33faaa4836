/*
 * A fixed list of filler phrases, each a sequence of words that must match in full.
 */
package app.inmost.rewrite

object RewriteFillersGenerated {
    val sounds = listOf("um", "uh", "er", "erm", "ah", "hmm")

    /**
     * Entries must be lowercase, because mask lowercases only the transcript.
     */
    val phrases: List<List<String>> = listOf(
        listOf("um"),
        listOf("uh"),
        listOf("er"),
        listOf("erm"),
        listOf("ah"),
        listOf("hmm"),
        listOf("i", "mean"),
        listOf("like"),
        listOf("you", "know"),
        listOf("yeah"),
        listOf("okay", "yeah"),
        listOf("yeah", "so"),
        listOf("ok", "so"),
        listOf("so", "the", "thing", "is"),
        listOf("no", "wait"),
        listOf("sort", "of"),
    )
}
