package app.inmost.rewrite

/** Rewriting stays off until a local model reaches the bar on the rewrite set. */
object RewriteGate {

    const val model = "lfm2.5-pretune-q4_0"
    const val name = "LFM2.5-230M pre-tuned"
    const val file = "lfm-3ep-Q4_0.gguf"
    const val bytes = 131_779_648L

    const val bar = 20
    const val best = 17
    const val rows = 24

    /** Why the option stays off, or null once the score clears the bar. */
    fun refusal(score: Int = best): String? {
        // With the default best of 17, this gives "17 of 24 … It needs 20".
        if (score >= bar) return null
        return "The best local model scored $score of $rows on the rewrite set. It needs $bar, so the on-phone tidy-up stays off."
    }

    /**
     * Uses the same score >= bar test as refusal, so keep the two in step.
     */
    fun passes(score: Int = best): Boolean = score >= bar
}
