package app.inmost.rewrite

/**
 * Runs [RewriteStep.run] off the calling thread and hands the result back once.
 *
 * The pending text and the token move in a single critical section, and delivery happens in one
 * too, so a cancelled or discarded rewrite is never delivered.
 *
 * @param deliver what the pipeline does with the text and, when the original was kept, the reason.
 * @param post runs the delivery where the pipeline lives; by default the delivery runs on the
 *  calling thread.
 */
class RewriteStage(
    private val step: RewriteStep,
    private val deliver: (text: String, sentence: String?) -> Unit,
    private val post: ((() -> Unit) -> Unit) = { it() },
) {
    /** Non-null while a rewrite stands to be handed back. */
    private var pending: String? = null
    // Bumped by every start, cancel and discard. A delivery proceeds only while the number it
    // captured is still current. It is compared only for equality, so wrapping is harmless.
    private var generation = 0

    @Synchronized
    fun inFlight(): Boolean = pending != null

    /**
     * Runs [step] off the calling thread. Returns whether it was started; false when the step is off.
     */
    fun start(text: String): Boolean {
        if (!step.on()) return false
        val budget = step.waitMs(text)
        val mine =
            synchronized(this) {
                pending = text
                ++generation
            }
        Thread(
            {
                val result = step.run(text, budget)
                // A result from an older start is dropped in [conclude], because a later start has
                // moved the generation on.
                post { conclude(mine, result) }
            },
            "inmost-rewrite-stage",
        ).apply {
            // A daemon thread does not keep the process alive while a rewrite is still running.
            isDaemon = true
            start()
        }
        return true
    }

    /**
     * Hands the held transcript back word for word. Returns whether anything was waiting.
     */
    fun cancel(): Boolean {
        var mine = 0
        val took =
            synchronized(this) {
                val held = pending ?: return false
                pending = null
                mine = ++generation
                held
            }
        // Checked again when the post runs, so a start or discard between the cancel and its
        // delivery suppresses the skipped delivery.
        post { synchronized(this) { if (generation == mine) deliver(took, "rewrite skipped") } }
        return true
    }

    /** Forgets anything waiting without delivering it. */
    @Synchronized
    fun discard() {
        pending = null
        generation++
    }

    private fun conclude(
        my: Int,
        result: RewriteResult,
    ) {
        // [deliver] runs while the lock is held, so it cannot interleave with a cancel or discard
        // on another thread.
        synchronized(this) {
            if (my != generation) return
            if (pending == null) return
            pending = null
            deliver(result.text, result.sentence)
        }
    }
}
