package app.inmost.words

import app.inmost.settings.AppPrefs
import app.inmost.text.Apostrophe

/**
 * The correction layer: recorded "heard this, meant that" facts, and the substitution
 * list (a [WordsDocument]) that puts them to work.
 *
 * **Trust earns promotion.** A first spotted correction is only watched; it becomes a
 * substitution once the same fix is seen again — or a single explicit teach. Promotion
 * replaces any fix for the same words.
 *
 * The substitution list lives in [WordsStore]; the watched pairs in [AppPrefs], newest
 * first.
 */
class CorrectionStore(private val prefs: AppPrefs) {

    private val store = WordsStore(prefs)

    /** The substitution rules, in application order. */
    fun fixes(): List<Fix> = store.document().fixes

    fun count(): Int = fixes().size

    /** Apply the substitution list to a transcription — see [WordsApply]. */
    fun apply(text: String): String = WordsApply.apply(store.document(), text)

    /**
     * The user changed [before] into [after]. The changed span is watched, and promoted to a
     * substitution once it has been seen [PROMOTE] times. Returns the recorded pair, or null
     * when [CorrectionRules.spans] finds none.
     */
    fun observe(before: String, after: String, now: Long = System.currentTimeMillis()): Correction? {
        val (wrong, right) = CorrectionRules.spans(before, after) ?: return null
        val learned = watched().toMutableList()
        // Pairs match on the wrong side alone, so a newer right replaces the old one while the
        // count carries on.
        val at = learned.indexOfFirst { Apostrophe.same(it.wrong, wrong) }
        val pair = when {
            at < 0 -> Correction(wrong, right, 1, now)
            else -> learned[at].copy(right = right, seen = learned[at].seen + 1, at = now)
        }
        if (at < 0) learned.add(pair) else learned[at] = pair
        // A first sighting has seen = 1, so with PROMOTE = 2 only a repeat sighting promotes.
        val promoted = pair.seen >= PROMOTE
        // A promoted pair leaves the watched list; when not promoted, nothing is filtered out.
        saveWatched(learned.filterNot { promoted && Apostrophe.same(it.wrong, wrong) })
        if (promoted) store.update { it.withFixes(with(it.fixes, wrong, right)) }
        return pair
    }

    /**
     * Explicit teach: map [heard] to [right] at once. Returns false for nonsense — an empty
     * side, or identical words.
     */
    fun teach(heard: String, right: String): Boolean {
        val heardSpan = CorrectionRules.words(heard).joinToString(" ")
        val rightSpan = CorrectionRules.words(right).joinToString(" ")
        // The checks run on the joined words, not on the raw input.
        if (heardSpan.isEmpty() || rightSpan.isEmpty() || Apostrophe.same(heardSpan, rightSpan)) return false
        store.update { it.withFixes(with(it.fixes, heardSpan, rightSpan)) }
        return true
    }

    /** Forget any learning touching [heard] — fix and watched pair both. True if either existed. */
    fun forget(heard: String): Boolean {
        val pairs = watched()
        saveWatched(pairs.filterNot { Apostrophe.same(it.wrong, heard) })
        val fixes = fixes()
        val kept = fixes.filterNot { Apostrophe.same(it.heard, heard) }
        // No fix was dropped, so the result is whether the re-read watched list shrank.
        if (kept.size == fixes.size) return pairs.size != watched().size
        store.update { it.withFixes(kept) }
        return true
    }

    /** Forget everything. */
    fun clear() {
        saveWatched(emptyList())
        store.update { it.withFixes(emptyList()) }
    }

    /**
     * Fold a promoted fix into [fixes], replacing any fix for the same words, and keep the
     * list in application order: longer spans go first.
     */
    private fun with(fixes: List<Fix>, heard: String, replace: String): List<Fix> {
        // Dropping the old fix first keeps one rule per heard span.
        val list = fixes.filterNot { Apostrophe.same(it.heard, heard) }.toMutableList()
        val words = CorrectionRules.words(heard).size
        // Insert before the first shorter fix and after equal ones: adding 2-word "p q" to ["a b
        // c", "a b", "x"] puts it at index 2.
        val at = list.indexOfFirst { CorrectionRules.words(it.heard).size < words }
        val fix = Fix(heard, replace)
        if (at < 0) list.add(fix) else list.add(at, fix)
        return list
    }

    // --- watched pairs --------------------------------------------------------------------

    private fun watched(): List<Correction> = prefs.watchedFixes.lineSequence().mapNotNull { line ->
        val parts = line.split('\t')
        if (parts.size < 4) return@mapNotNull null
        val seen = parts[2].toIntOrNull() ?: return@mapNotNull null
        val wrong = parts[0]
        val right = parts[1]
        if (wrong.isEmpty() || right.isEmpty()) return@mapNotNull null
        // An unreadable timestamp becomes 0, so the pair sorts oldest and is the first dropped
        // past 50.
        Correction(wrong, right, seen, parts[3].toLongOrNull() ?: 0L)
    }.toList()

    /** Stores the newest 50 pairs, one tab-separated line each. */
    private fun saveWatched(pairs: List<Correction>) {
        // An empty list saves an empty string, which reads back as no pairs.
        prefs.watchedFixes = pairs.sortedByDescending { it.at }.take(CorrectionRules.MAX_PAIRS).joinToString("\n") {
            "${it.wrong}\t${it.right}\t${it.seen}\t${it.at}"
        }
    }

    private companion object {
        /** Sightings before a guessed correction is trusted enough to apply silently. */
        const val PROMOTE = 2
    }
}
