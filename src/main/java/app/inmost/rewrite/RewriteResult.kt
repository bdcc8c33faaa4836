package app.inmost.rewrite

/**
 * The outcome of one rewriter. When [sentence] is present the original text was kept unchanged,
 * and [sentence] says why.
 */
data class RewriteResult(
    val text: String,
    val sentence: String? = null,
    val model: String? = null,
) {
    /** Whether the rewriter's answer was used, as opposed to the text being kept. */
    val rewritten: Boolean get() = sentence == null

    /**
     * A result from [kept] carries a sentence and no [model], so [rewritten] is false for it.
     */
    companion object {
        /** Shown when the tidy-up returned nothing. */
        const val empty =
            "The tidy-up answered with nothing, so the transcript is as it was heard."

        /** Shown when there was no text to rewrite. */
        const val nothing = "There was nothing to rewrite."

        /** Shown when the tidy-up changed what was said, so its answer was not used. */
        const val refused =
            "The tidy-up changed what was said, so the transcript is as it was heard."

        /** Hands back the original text unchanged, with the sentence saying why. */
        fun kept(
            original: String,
            sentence: String,
        ) = RewriteResult(text = original, sentence = sentence)
    }
}
