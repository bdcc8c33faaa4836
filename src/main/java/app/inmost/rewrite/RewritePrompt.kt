package app.inmost.rewrite

/**
 * The prompt and text handling for rewriting a dictation transcript.
 */
object RewritePrompt {

    /** The context window size used for a rewrite. */
    const val CONTEXT_TOKENS = 2048

    /**
     * Appended after the rules, so it always ends the system prompt.
     */
    private const val THINK = "\n/no_think"

    /**
     * Layers a per-style instruction and guard note over what every rewrite must do: drop fillers,
     * return only the text, and follow the shared rules.
     */
    fun system(style: RewriteStyle): String {
        val job =
            if (style.guard == RewriteStyle.Guard.reword) {
                RewritePromptText.rewordJob
            } else {
                RewritePromptText.job
            }
        // Only the sameWords guard gets the punctuation-first opening that deletes "only" the
        // listed fillers. Every other guard gets the plain filler list, and both close with the
        // same full stop.
        val opening =
            if (style.guard == RewriteStyle.Guard.sameWords) {
                plainOpening
            } else {
                fillersOpening
            }
        // Order: style instruction, guard note, filler list, job, shared rules, then [THINK] last.
        return "${style.instruction}\n${style.guardNote}\n" +
            "$opening${RewriteFillers.spoken}$fillersClosing\n$job\n$rules$THINK"
    }

    /** Everything every rewrite must do regardless of style: spoken addresses, echo, and the leak guard. */
    private const val rules = RewritePromptText.rules
    private const val fillersOpening = RewritePromptText.fillersOpening
    private const val plainOpening = RewritePromptText.plainOpening
    private const val fillersClosing = RewritePromptText.fillersClosing

    /**
     * Openers that are words on their own, so a transcript that leads with only this one word as a
     * filler is kept as it was.
     */
    private val meaningfulOpeners = setOf("like", "yeah")

    /** The filler phrases as word lists, longest first, so a longer phrase matches before its own tail. */
    private val fillerPhrases: List<List<String>> =
        RewriteFillers.phrases.sortedByDescending { it.size }

    private fun leadingFiller(text: String): Pair<List<String>, Int>? {
        for (phrase in fillerPhrases) {
            // A phrase's words may be separated by spaces or commas. A separator or the end of
            // text must follow the last word, so a filler never matches the start of a longer
            // word.
            val words = phrase.joinToString("[\\s,]+")
            // The closing boundary spans the separator rather than standing beside it, so a trailing
            // comma yields no empty word downstream: "you know, does" removes cleanly.
            val match = Regex("^$words(?:(?:[.,;:!?…]|\\s)+|$)", RegexOption.IGNORE_CASE).find(text)
            if (match != null && match.range.first == 0) {
                // The index just past the trailing separators, where [text] cuts.
                return phrase to (match.range.last + 1)
            }
        }
        return null
    }

    /**
     * Strips filler phrases from the head of [heard], repeatedly, and returns the trimmed transcript
     * unchanged if that would remove all of it, or if the only thing removed was a single meaningful
     * opener word.
     */
    fun text(heard: String): String {
        val trimmed = heard.trim()
        val removed = mutableListOf<List<String>>()
        var rest = trimmed
        while (true) {
            val (phrase, end) = leadingFiller(rest) ?: break
            removed.add(phrase)
            rest = rest.substring(end).trim()
            // Stops once everything was filler. The return below then hands back the whole trimmed
            // transcript.
            if (rest.isEmpty()) break
        }
        // Applies only when one single-word opener was the sole removal. If another filler follows
        // it, both are removed.
        return if (removed.size == 1 && removed[0].size == 1 && removed[0][0] in meaningfulOpeners) {
            trimmed
        } else {
            rest.ifEmpty { trimmed }
        }
    }

    /** Half the transcript's length in tokens, at least 64 and at most 386. */
    fun maxTokens(heard: String): Int = (heard.length / 2).coerceAtLeast(64).coerceAtMost(386)

    /** The available processors, at least one and at most four. */
    fun threads(): Int = Runtime.getRuntime().availableProcessors().coerceAtLeast(1).coerceAtMost(4)
}
