package app.inmost.swipe

/**
 * Follows the edits made after each swiped word and reports the stroke to [SwipeStore] as accepted
 * or rejected, and to [SwipeLabels] as kept, changed or deleted.
 */
class SwipeOutcome(
    private val store: SwipeStore,
    private val labels: SwipeLabels = SwipeLabels.None,
) {
    private var pending: Pending? = null

    /** One stroke's tally; [standing] is how much of its pick is still typed, [rejected] whether an edit cut into the word. */
    private class Pending(
        val decoded: String,
        val trail: SwipeTrail.Trail,
        val layout: SwipeTrail.Layout,
        val wordLength: Int,
        var standing: Int,
        var typedAfter: Int = 0,
        var rejected: Boolean = false,
    )

    /** A word was swiped: grade the previous stroke, open a tally for this one. */
    fun swiped(decoded: String, trail: SwipeTrail.Trail?, layout: SwipeTrail.Layout?, letters: Int) {
        /**
         * Without trail or layout, the previous tally stays open and ungraded.
         */
        if (trail == null || layout == null) return
        /**
         * A stroke never finished or settled is graded here. When kept, it only reaches labels and
         * is never reported to store.accepted.
         */
        pending?.let { prev ->
            if (prev.rejected) store.rejected(prev.decoded, null, prev.trail, prev.layout).also { labels.deleted() }
            else labels.kept()
        }
        /**
         * The tally starts one above the word length, so one character can come off the pick
         * without rejecting it. With 5 letters, standing is 6: deleting 1 leaves 5 (kept),
         * deleting 2 leaves 4 (rejected).
         */
        pending = Pending(decoded, trail, layout, letters, standing = letters + 1)
    }

    /** [count] keystrokes were typed after the pending pick. */
    fun typed(count: Int) {
        pending?.let { if (count > 0) it.typedAfter += count }
    }

    /** [count] characters were deleted; those typed after the pick go first, the rest come off the pick. */
    fun deleted(count: Int) {
        val p = pending ?: return
        if (count <= 0) return
        // Keystrokes typed after the pick absorb deletions before the pick does.
        val fromTyped = minOf(p.typedAfter, count)
        p.typedAfter -= fromTyped
        val fromWord = count - fromTyped
        if (fromWord != 0) {
            p.standing = (p.standing - fromWord).coerceAtLeast(0)
            if (p.standing < p.wordLength) p.rejected = true // they deleted the word itself
        }
    }

    /** The settled final word for the in-flight pick. */
    fun finished(word: String) {
        val p = pending ?: return
        // Cleared before reporting, so a second finished or settled call does nothing.
        pending = null
        when {
            !p.rejected -> store.accepted(p.decoded, p.trail, p.layout).also { labels.kept() }
            else -> store.rejected(p.decoded, word, p.trail, p.layout).also {
                // A blank word, or the pick itself ignoring case, counts as deleted rather than
                // changed.
                if (word.isBlank() || word.equals(p.decoded, true)) labels.deleted() else labels.changed(word)
            }
        }
    }

    /** The pending pick settled with no final word. */
    fun settled() {
        val p = pending ?: return
        pending = null
        when {
            !p.rejected -> store.accepted(p.decoded, p.trail, p.layout).also { labels.kept() }
            else -> store.rejected(p.decoded, null, p.trail, p.layout).also { labels.deleted() }
        }
    }
}
