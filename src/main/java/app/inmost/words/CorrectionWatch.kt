package app.inmost.words

/**
 * What the IME carries across input events to learn from an edit: the text an utterance
 * left at the caret, and the newest text seen since. [CorrectionStore] scores the change;
 * this only holds the two strings in between.
 *
 *  - [landed] takes the text as the utterance left it; [moved] tracks it while watching;
 *    [ended] takes the final text and hands both to the store.
 */
class CorrectionWatch(private val store: CorrectionStore) {

    /** The text an utterance just left at the caret — the baseline an edit is judged against. */
    private var snapshot: String? = null

    /** The newest text seen while watching. */
    private var latest: String? = null

    val watching get() = snapshot != null

    /** An utterance landed, leaving [inserted] at the caret; nothing is watched unless [allowed]. */
    fun landed(inserted: String?, allowed: Boolean) {
        // When not allowed, the snapshot is cleared, which ends any earlier watch without
        // recording it.
        val text = inserted.takeIf { allowed }
        snapshot = text
        latest = text
    }

    /** The field's text changed to [text] while watching. */
    fun moved(text: String?) {
        // Null text keeps the last seen text, and changes outside a watch are ignored.
        if (snapshot != null) text?.let { latest = it }
    }

    /**
     * Watching is over; [text] is the final text, or null to use the last text seen.
     * Returns the recorded correction, if [allowed] and there was one.
     */
    fun ended(allowed: Boolean, text: String? = null): Correction? {
        val baseline = snapshot ?: return null
        val after = text ?: latest
        // Both are cleared whether or not anything is recorded, so each landing yields at most one
        // observation.
        snapshot = null
        latest = null
        return if (allowed && after != null) store.observe(baseline, after) else null
    }
}
