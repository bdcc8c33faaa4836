package app.inmost.nextword

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.inmost.swipe.Swipe
import app.inmost.text.Apostrophe
import java.util.Locale

/** Holds the loaded next-word model and reranks swipe candidates with it. */
object NextWord {

    const val SHORTLIST = 20

    /** Which backend [warm] loads: `"neural"`, `"ngram"`, or `"none"`. */
    const val BUILD_SWITCH = "neural"

    /** The most the model's ranking can take off a candidate's shape cost in [rerank]. */
    const val WEIGHT = 0.4

    /**
     * Written on the loading thread through set and read from other threads.
     */
    @Volatile var model: NextWordModel = NoNextWord
        private set

    /** The backend named [name], or [NoNextWord] for an unknown name. */
    fun choose(name: String): NextWordModel? = when (name) {
        "neural" -> NeuralNextWord.ready()
        "ngram" -> NgramNextWord.ready()
        else -> NoNextWord
    }

    /**
     * Loads the [BUILD_SWITCH] backend off the main thread, unless it is already loaded or loading. [onReady] runs on the main thread
     * once the model is in; the frequency prior is published from it afterwards.
     */
    fun warm(context: Context, onReady: (() -> Unit)? = null) {
        if (BUILD_SWITCH == "none") return
        // Once the switch backend is loaded, a repeat call does nothing.
        if (model.name == BUILD_SWITCH) return
        if (loading) return
        loading = true
        // As a daemon, the loader does not keep the process alive.
        Thread({
            try {
                val loaded: NextWordModel? = when (BUILD_SWITCH) {
                    "neural" -> NeuralNextWord.of(context)
                    "ngram" -> NgramNextWord.of(context)
                    else -> null
                }
                // A failed load keeps the current model, and finally still clears loading so a
                // later call can retry.
                if (loaded == null) return@Thread
                set(loaded)
                // onReady is posted before the prior is built, so it may run while ready() still
                // returns the previous prior.
                if (onReady != null) Handler(Looper.getMainLooper()).post { onReady() }
                FrequencyPrior.publish(loaded)
            } finally {
                loading = false
            }
        }, "inmost-next-word").apply { isDaemon = true }.start()
    }

    @Volatile private var loading = false

    /** Swap the model in. */
    fun set(next: NextWordModel) { model = next; Log.i("InmostNextWord", "model: ${next.name}") }

    /**
     * [candidates] reordered by how [model] ranks the words it knows after [before]: a known word's shape cost drops by up to [weight],
     * the most for the model's first choice. Known candidates with the same shape cost and the same letters share their best rank. Every
     * candidate is also marked when its word already appears in [before]. Fewer than two candidates, a blank [before], or fewer than two
     * words the model knows or ranks leave the order alone.
     */
    fun rerank(
        model: NextWordModel,
        before: String,
        candidates: List<Swipe.Candidate>,
        weight: Double = WEIGHT,
    ): List<Swipe.Candidate> {
        if (candidates.size < 2 || before.isBlank()) return candidates
        val said = Words.line(before)
        // Compared by identity; candidates are still marked against the line.
        if (model === NoNextWord) return marked(candidates, said)
        val known = candidates.filter { model.knows(before, it.word) }
        if (known.size < 2) return marked(candidates, said)
        val ranked = model.rank(before, known.map { it.word })
        if (ranked.size < 2) return marked(candidates, said)
        val rankOf = ranked.withIndex().associate { (index, word) -> word to index }
        val last = ranked.size - 1
        // Spellings that differ only in non-letters and cost the same take the best rank among them.
        val tied = known.groupBy { it.shape to it.word.filter { c -> c.isLetter() } }.filterValues { it.size > 1 }
        // A tied word missing from the ranking counts as last.
        val shared = tied.values.flatMap { group ->
            group.map { candidate -> candidate.word to group.minOf { rankOf[it.word] ?: last } }
        }.toMap()
        return candidates.map { candidate ->
            val rank = shared[candidate.word] ?: rankOf[candidate.word]
            // With four ranked words (last = 3) and weight 0.4, ranks 0..3 lose 0.4, 0.267, 0.133
            // and 0.
            val shape = if (rank == null) candidate.shape else candidate.shape - (last - rank) * weight / last
            // Several tied spellings can share rank 0, and each is then marked chosen.
            candidate.copy(shape = shape, chosen = rank != null && rank == 0, used = inLine(candidate.word, said))
        }.sortedWith(Swipe.byCost)
    }

    /** [candidates] with each one marked when its word appears in [said]. */
    private fun marked(candidates: List<Swipe.Candidate>, said: Set<String>): List<Swipe.Candidate> {
        // With nothing said, the list is returned as is.
        if (said.isEmpty()) return candidates
        return candidates.map { it.copy(used = inLine(it.word, said)) }
    }

    private fun inLine(word: String, said: Set<String>): Boolean =
        Apostrophe.straight(word).lowercase(Locale.ROOT) in said
}
