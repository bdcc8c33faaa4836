package app.inmost.keyboard

import app.inmost.rewrite.RewriteStage
import app.inmost.rewrite.RewriteStep

/**
 * The rewrite over a take: holds the take and its row, and builds the
 * rewrite stage lazily off [step].
 */
class TakeRewrite(private val ime: InmostIme) {
    /** The bar's sentence about a revision, such as [ALREADY]. */
    var row: String? = null

    /**
     * The rewrite's model, chosen once on first use: [stepOverride] if set,
     * otherwise the one for this context.
     */
    val step: RewriteStep by lazy { stepOverride ?: RewriteStep.forContext(ime.applicationContext) }

    /** A model to use instead of the context's; read once, when [step] is first used. */
    var stepOverride: RewriteStep? = null

    /** The take being revised. */
    var take: String? = null

    /**
     * Building the stage reads step, which fixes stepOverride for good: set the override before
     * the first revise. Work from the stage is posted to the main handler.
     */
    private val revision = lazy { RewriteStage(step,
            { text, span -> replaceTakeInField(ime, text, span) },
            { work -> ime.mainHandler.post { work() } }) }

    /** Whether the stage has been built; reading this does not build it. */
    val started: Boolean get() = revision.isInitialized()
    val revise: RewriteStage get() = revision.value

    companion object {
        const val ALREADY = "Already as said"
        const val LABEL = "Rewrite"
        const val NEEDS_MODEL = "Rewrite needs a model"

        /** The take to revise: null unless learnable, not blank, and at the end of [fieldBefore]. */
        fun of(fieldBefore: String?, take: String?, learnable: Boolean): String? {
            if (!learnable) return null
            // A blank take counts as none.
            val held = take?.ifBlank { null } ?: return null
            // A plain suffix test, not a word match: "noon" matches a field ending "afternoon",
            // while "you" in "see you soon" gives null.
            return if (fieldBefore != null && fieldBefore.endsWith(held)) held else null
        }
    }
}
