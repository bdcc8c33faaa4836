package app.inmost.nextword

import android.util.Log
import java.util.Locale
import kotlin.math.ln

/**
 * A word-frequency prior: a handicap that grows with how far down a ranked word list a word sits.
 */
class FrequencyPrior private constructor(
    private val ranks: Map<String, Int>,
    val size: Int,
) {

    /** The handicap for [word]: 0.0 for the most common word, growing logarithmically with rank, 1.0 off the list. 0.0 for an empty prior. */
    fun penalty(word: String): Double {
        // An empty prior has size 0 and ln(1) = 0, so returning early also avoids a zero
        // denominator.
        if (ranks.isEmpty()) return 0.0
        val rank = ranks[word.lowercase(Locale.ROOT)] ?: return 1.0 // off the list carries the full handicap
        // With 4096 words, rank 0 gives 0.0 and rank 4095 gives ln 4096 / ln 4097, just under 1.0.
        return ln(rank + 1.0) / ln(size + 1.0)
    }

    /** Where [word] stands in the list, or `-1` if it is not on it at all. */
    fun rankOf(word: String): Int = ranks[word.lowercase(Locale.ROOT)] ?: -1

    companion object {
        /** How many words carry a prior by default. */
        const val SIZE = 4096

        private const val TAG = "InmostPrior"

        /**
         * The shared empty prior; its penalty is 0.0 for every word.
         */
        val NONE = FrequencyPrior(emptyMap(), 0)

        /** The prior currently in use; [NONE] until one is published. */
        @Volatile private var published = NONE

        /** The published prior, or [NONE] if nothing has been published yet. */
        fun ready(): FrequencyPrior = published

        /**
         * The prior out of a bare word list, most common first: a word's rank is its place among the distinct words, only the first
         * [size] of them count, and a repeated word keeps its first rank.
         */
        fun ofRanks(ordered: List<String>, size: Int = SIZE): FrequencyPrior {
            if (size < 1) return NONE
            // Only a capacity hint.
            val ranks = HashMap<String, Int>(ordered.size * 2)
            var rank = 0
            for (word in ordered) {
                // A repeat takes no place of its own, so every rank stays below the size.
                if (rank >= size) break
                if (ranks.putIfAbsent(word.lowercase(Locale.ROOT), rank) == null) rank++
            }
            // An empty result is the shared NONE, and size counts distinct words kept.
            return if (ranks.isEmpty()) NONE else FrequencyPrior(ranks, ranks.size)
        }

        /**
         * The prior according to [model]: its vocabulary if it has one, otherwise its top [size] predictions for an empty context. [NONE]
         * without a model or for a [size] below one.
         */
        fun of(model: NextWordModel?, size: Int = SIZE): FrequencyPrior {
            if (model == null || size < 1) return NONE
            val start = System.nanoTime()
            // Without a vocabulary, predictions for an empty context stand in for commonness.
            val ordered = model.vocabulary().ifEmpty { model.predict("", size) }
            val prior = ofRanks(ordered, size)
            // Nothing is logged when no words came out.
            if (prior.size > 0) {
                Log.i(TAG, "prior: ${prior.size} words in ${(System.nanoTime() - start) / 1_000_000}ms from ${model.name}")
            }
            return prior
        }

        /** Builds the prior from [model] and makes it the one [ready] returns. */
        fun publish(model: NextWordModel?) { published = of(model) }

        /** Makes [prior] the one [ready] returns. */
        fun set(prior: FrequencyPrior) { published = prior }
    }
}
