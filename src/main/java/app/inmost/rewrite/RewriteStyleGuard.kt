package app.inmost.rewrite

/**
 * Checks a rewrite candidate against the speaker's original text, with
 * criteria chosen by the prompt style's guard. A refusal is returned,
 * never thrown.
 */
object RewriteStyleGuard {

    fun refusal(
        candidate: String,
        original: String,
        guard: RewriteStyle.Guard,
    ): Refusal? = when (guard) {
        // Repair against the thought: every shared word keeps the thought's
        // order, so the repairable mistakes are exactly the missed respellings
        // [RewriteFacts.respelling] names and nothing may be inserted.
        RewriteStyle.Guard.sameWords -> sameWords(candidate, original)
        // Compression against the thought: no dropped fact kind and no promise
        // or negation change; words may be removed but never inserted, so the
        // shared words keep the thought's order, and the length must stay
        // within its window.
        RewriteStyle.Guard.fewerWords -> fewerWords(candidate, original)
        // Rewording against the thought: facts may be reworded but not
        // dropped, added or negated.
        RewriteStyle.Guard.reword -> reword(candidate, original)
    }

    /**
     * Unwraps [raw] and judges it: no candidate is [Verdict.Empty],
     * otherwise the candidate's text or the reason it was refused.
     */
    fun verdict(
        raw: String,
        original: String,
        guard: RewriteStyle.Guard,
    ): Verdict {
        // A reply that unwraps to nothing is Empty, not Refused, so callers can tell a missing
        // candidate from a rejected one.
        val candidate = RewriteGuard.unwrapped(raw) ?: return Verdict.Empty
        val why = refusal(candidate, original, guard)
            ?: return Verdict.Text(candidate)
        return Verdict.Refused(why)
    }

    sealed interface Verdict {
        /** Accepted. */
        data class Text(val text: String) : Verdict

        /** There was no candidate at all. */
        data object Empty : Verdict

        /** Refused. */
        data class Refused(val refusal: Refusal) : Verdict
    }

    sealed interface Refusal {
        val sentence: String

        /** The answer carries a fact of [kind] the thought did not. */
        data class AddedFact(val kind: RewriteFacts.Kind) : Refusal {
            override val sentence: String get() = "added a ${kind.value} that was not said"
        }

        /** The answer dropped a fact of [kind]. */
        data class Lost(val kind: RewriteFacts.Kind) : Refusal {
            override val sentence: String get() = "dropped a ${kind.value}"
        }

        /** The thought and the answer deny different things. */
        data class Negation(val take: List<String>, val answer: List<String>) : Refusal {
            override val sentence: String
                get() = "negation ${denials(take)} -> ${denials(answer)}"
        }

        /**
         * The answer's words do not follow the speaker's in order; [at] is
         * the first answer word no alignment with the thought accounts for.
         */
        data class NotTheSpeakersWords(val at: Int) : Refusal {
            /**
             * [at] counts from zero and the sentence counts from one, so at 2 reads "at word 3".
             */
            override val sentence: String get() = "not the speaker's words in order at word ${at + 1}"
        }

        /** A refusal from [RewriteGuard]'s own checks. */
        data class Measured(val base: RewriteGuard.Refusal) : Refusal {
            override val sentence: String get() = base.sentence
        }
    }

    /** The length window from [RewriteGuard], between [minimum] and [maximum]. */
    private fun length(candidate: String, take: String, minimum: Double, maximum: Double): Refusal? {
        RewriteGuard.windowRefusal(candidate, take, minimum, maximum)
            ?.let { return Refusal.Measured(it) }
        return null
    }

    /**
     * The checks run in this order and the first refusal wins, so a language or invention refusal
     * hides any later one.
     */
    private fun sameWords(candidate: String, take: String): Refusal? {
        RewriteGuard.languageRefusal(candidate, take)?.let { return Refusal.Measured(it) }
        RewriteGuard.inventionRefusal(candidate, take)?.let { return Refusal.Measured(it) }
        // A minimum of 0.0 leaves only the upper bound, so a repair may be as short as it likes.
        length(candidate, take, 0.0, RewriteGuard.maximumRatio)?.let { return it }
        val took = RewriteFacts.of(take, candidate)
        val answer = RewriteFacts.of(candidate, take)
        promiseRefusal(took, answer)?.let { return it }
        return keptWords(candidate, take)
    }

    /**
     * Refuses a change in the number of promises, or in the thought's
     * negations.
     */
    private fun promiseRefusal(
        took: RewriteFacts.Facts,
        answer: RewriteFacts.Facts,
    ): Refusal? {
        // More promises in the answer than in the thought is an added fact; fewer is a lost one.
        if (answer.promises != took.promises) {
            return if (answer.promises > took.promises) {
                Refusal.AddedFact(RewriteFacts.Kind.promise)
            } else {
                Refusal.Lost(RewriteFacts.Kind.promise)
            }
        }
        // Lists compare by order and count, so the same denials in another order are also refused.
        if (answer.negations != took.negations) {
            return Refusal.Negation(took.negations, answer.negations)
        }
        return null
    }

    /**
     * Refuses an answer whose words do not follow the thought's in order,
     * allowing droppable thought words to be left out and up to two
     * respellings.
     */
    private fun keptWords(candidate: String, take: String): Refusal? {
        val thought = RewriteFacts.folded(RewriteGuard.words(take))
        val answer = RewriteFacts.folded(RewriteGuard.words(candidate))
        val mayDrop = droppableMask(thought)
        // Two respellings are allowed, and a third makes the alignment fail.
        return firstWordNotKept(answer, thought, corrections = 2, mayDrop)
            ?.let(Refusal::NotTheSpeakersWords)
    }

    /**
     * Which thought words may be left out of the answer: fillers, spoken
     * address words, repeats of the word before, and common words next to
     * a filler.
     */
    private fun droppableMask(thought: List<String>): List<Boolean> {
        val filler = RewriteFillers.mask(thought)
        // If "um" is a filler and "the" a stopword, then in "um the the plan" the "um", the first
        // "the" (next to the filler) and the repeated "the" may all be left out.
        return thought.indices.map { index ->
            filler[index] ||
                RewriteGuardFacts.spokenAddressWords.contains(thought[index]) ||
                (index > 0 && thought[index - 1] == thought[index]) ||
                (RewriteGuard.stopwords.contains(thought[index]) &&
                    ((index > 0 && filler[index - 1]) ||
                        (index + 1 < thought.size && filler[index + 1])))
        }
    }

    /**
     * The index of the first answer word that no alignment with the thought
     * accounts for, or null when the whole answer aligns. Thought words in
     * [mayDrop] may be skipped, and up to [corrections] answer words may be
     * respellings.
     */
    private fun firstWordNotKept(
        answer: List<String>,
        thought: List<String>,
        corrections: Int,
        mayDrop: List<Boolean>,
    ): Int? {
        // cost[t][a] is the fewest corrections that align the first t thought words with the first
        // a answer words, and Int.MAX_VALUE means no alignment gets there. Every step moves t
        // forward, so this pass fills each cell before it is read.
        var cost = Array(thought.size + 1) { IntArray(answer.size + 1) { Int.MAX_VALUE } }
        cost[0][0] = 0
        for (t in 0..thought.size) {
            for (a in 0..answer.size) {
                val best = cost[t][a]
                // With the thought used up nothing can advance. No step consumes an answer word
                // alone, so an answer can never insert a word.
                if (best == Int.MAX_VALUE || t == thought.size) continue
                // The thought word is left out of the answer.
                if (mayDrop[t] && best < cost[t + 1][a]) cost[t + 1][a] = best
                if (a == answer.size) continue
                // A thought word carried into the answer.
                if (RewriteFacts.sameWord(thought[t], answer[a]) && best < cost[t + 1][a + 1]) {
                    cost[t + 1][a + 1] = best
                }
                // A respelling spends one correction.
                if (best < corrections && RewriteFacts.respelling(answer[a], thought[t]) &&
                    best + 1 < cost[t + 1][a + 1]
                ) {
                    // The best < corrections guard means no cell ever goes over the budget.
                    cost[t + 1][a + 1] = best + 1
                }
            }
        }
        // A finite cost already respects the budget, so reaching the last cell means the whole
        // answer aligns. Otherwise column 0 is always reached through cost[0][0], so the search
        // below always finds an index.
        if (cost[thought.size][answer.size] != Int.MAX_VALUE) return null
        // No alignment covers both lists. The farthest answer word any
        // alignment reaches says where the speaker's words stopped.
        return (answer.size downTo 0).firstOrNull { at ->
            cost.any { row -> row[at] != Int.MAX_VALUE }
        } ?: 0
    }

    private fun fewerWords(candidate: String, take: String): Refusal? {
        RewriteGuard.languageRefusal(candidate, take)?.let { return Refusal.Measured(it) }
        val took = RewriteFacts.of(take, candidate)
        val answer = RewriteFacts.of(candidate, take)
        RewriteFacts.dropped(took, answer)?.let { return Refusal.Lost(it) }
        promiseRefusal(took, answer)?.let { return it }
        // Every thought word may be dropped, but no answer word may be
        // inserted or respelled.
        val thought = RewriteFacts.folded(RewriteGuard.words(take))
        val kept = RewriteFacts.folded(RewriteGuard.words(candidate))
        firstWordNotKept(kept, thought, corrections = 0, List(thought.size) { true })
            ?.let { return Refusal.NotTheSpeakersWords(it) }
        // The length check comes last, so a wrong word order is reported before a length outside
        // the window.
        return length(candidate, take, 0.35, 1.3)
    }

    private fun reword(candidate: String, take: String): Refusal? {
        RewriteGuard.languageRefusal(candidate, take)?.let { return Refusal.Measured(it) }
        val took = RewriteFacts.of(take, candidate)
        val answer = RewriteFacts.of(candidate, take)
        RewriteFacts.dropped(took, answer)?.let { return Refusal.Lost(it) }
        RewriteFacts.added(took, answer)?.let { return Refusal.AddedFact(it) }
        promiseRefusal(took, answer)?.let { return it }
        polarityRefusal(took, answer)?.let { return it }
        return length(candidate, take, 0.5, 3.0)
    }

    /**
     * A word in one text whose negated stem the other text has, without the
     * word itself, is an added or a lost negation.
     */
    private fun polarityRefusal(took: RewriteFacts.Facts, answer: RewriteFacts.Facts): Refusal? {
        // Sets ignore repeats. An added negation is checked first, so when both texts differ it is
        // reported as added.
        val taken = took.words.toSet()
        val given = answer.words.toSet()
        if (given.any { it !in taken && RewriteFacts.negatedStem(it, taken) != null }) {
            return Refusal.AddedFact(RewriteFacts.Kind.negation)
        }
        if (taken.any { it !in given && RewriteFacts.negatedStem(it, given) != null }) {
            return Refusal.Lost(RewriteFacts.Kind.negation)
        }
        return null
    }
}

/** Denial words joined by spaces, or "none" when there are none. */
private fun denials(words: List<String>): String =
    words.ifEmpty { listOf("none") }.joinToString(" ")
