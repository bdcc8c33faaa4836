package app.inmost.words

import app.inmost.settings.AppPrefs
import app.inmost.text.Apostrophe
import java.util.Locale

/**
 * The on-device record of the words you use that the dictionary doesn't know.
 *
 * A word is counted each time it is [seen]; once you've used it at least
 * [LEARN_AFTER] times it is learned and shows up in [words] and [suggest].
 * Words the [known] check already accepts are skipped rather than counted.
 *
 *    [add] saves a word by hand and marks it as your own;
 *    [forget] removes one word;
 *    [clear] starts over;
 *    [count]/[words] read out what is learned, most-used first.
 */
class PersonalLexicon(prefs: AppPrefs, private val known: (String) -> Boolean) {

    private val store = WordsStore(prefs)

    companion object {
        /** How many times a word must be typed to count as yours. */
        const val LEARN_AFTER = 2
        /** The record keeps at most this many words; beyond it a least-used
         *  word that isn't learned yet drops off first. */
        const val MAX_WORDS = 500
        private const val MAX_LENGTH = 32

        /** A clean lexicon word — or null: short, letters and linking marks
         *  only. Keeps "don't" and "co-op" but drops numbers and long runs. */
        fun clean(word: String): String? {
            // Whitespace and edge punctuation go first, so "(co-op)," becomes "co-op"; marks
            // inside the word stay.
            val w = word.trim().trim('\'', '’', '-', '.', ',', ';', ':', '!', '?', '"', '(', ')')
            // Length is checked after trimming, so single letters and anything over MAX_LENGTH are
            // rejected.
            if (w.length !in 2..MAX_LENGTH) return null
            return if (w.all { it.isLetter() || it == '-' || Apostrophe.isApostrophe(it) }) w else null
        }
    }

    /** Every word in the record. */
    fun entries(): List<Word> = store.document().words

    /** Words you own rather than ones learned from use, most-used first. */
    fun mine(): List<Word> {
        val all = entries()
        val own = own(all)
        return all.filter { own.any { o -> Apostrophe.same(o, it.word) } }
            .sortedByDescending { it.uses }
    }

    /** Words used at least [LEARN_AFTER] times. */
    fun learned(): List<Word> = entries().filter { it.uses >= LEARN_AFTER }

    /** The number of learned words. */
    fun count(): Int = learned().size

    /** Every learned word, most-used first. */
    fun words(): List<String> = learned().sortedByDescending { it.uses }.map { it.word }

    /** Count one typed word. Returns true the first time it becomes learned. */
    fun seen(word: String): Boolean {
        val w = clean(word) ?: return false
        // Words the dictionary already knows aren't tracked.
        if (known(w)) return false
        val words = entries().toMutableList()
        // Apostrophe variants match a single entry, and the spelling stored first is the one kept.
        val i = words.indexOfFirst { Apostrophe.same(it.word, w) }
        val before = words.getOrNull(i) ?: Word(w, 0)
        val after = before.copy(uses = before.uses + 1)
        if (i >= 0) words[i] = after else words.add(after)
        // Hold the record to its cap — the least-used unlearned word drops off first.
        while (words.size > MAX_WORDS) {
            // Ties go to the earliest entry, so a new one-use word at the end outlasts older ones;
            // once every word is learned, the first listed drops.
            words.remove(
                words.filter { it.uses < LEARN_AFTER }.minByOrNull { it.uses } ?: words.first(),
            )
        }
        store.save(store.document().withWords(words))
        // True only on the sighting that crosses the threshold; later sightings return false.
        return before.uses < LEARN_AFTER && after.uses >= LEARN_AFTER
    }

    /** Own [word] outright (a word you saved by hand), not learned from use. */
    fun add(word: String): Boolean {
        val w = clean(word) ?: return false
        if (known(w)) return false
        val words = entries().toMutableList()
        val i = words.indexOfFirst { Apostrophe.same(it.word, w) }
        // Raises uses to LEARN_AFTER so the word is learned at once, without lowering a higher
        // count.
        val entry = (words.getOrNull(i) ?: Word(w, 0)).let { it.copy(uses = maxOf(it.uses, LEARN_AFTER.toLong())) }
        if (i >= 0) words[i] = entry else words.add(entry)
        store.save(store.document().withWords(words))
        // Words are saved first; names differing only by apostrophe style or case collapse to one.
        store.own((own(words) + entry.word).distinctBy { Apostrophe.straight(it).lowercase(Locale.ROOT) })
        return true
    }

    /** Remove [word] so it no longer counts as yours. */
    fun forget(word: String): Boolean {
        val words = entries()
        // The raw input is matched without cleaning, and every matching entry is removed.
        val remaining = words.filter { !Apostrophe.same(it.word, word) }
        if (remaining.size == words.size) return false
        store.save(store.document().withWords(remaining))
        store.own(own(remaining))
        return true
    }

    /** Wipe the whole lexicon, and what counted as yours. */
    fun clear() {
        store.save(store.document().withWords(emptyList()))
        store.own(emptyList())
    }

    /**
     * Owned names with no entry are dropped, so ownership follows the word list.
     */
    private fun own(entries: List<Word>): List<String> =
        store.own().filter { o -> entries.any { Apostrophe.same(it.word, o) } }

    /**
     * Completions for a partial word, from the words you have *learned*.
     * Most-used first, shorter words breaking ties; the word itself is never
     * suggested back.
     */
    fun suggest(prefix: String, limit: Int = 3): List<String> {
        val p = prefix.lowercase()
        if (p.length < 2) return emptyList()
        return learned()
            .filter { it.word.lowercase().startsWith(p) && !it.word.equals(p, ignoreCase = true) }
            .sortedWith(compareByDescending<Word> { it.uses }.thenBy { it.word.length })
            .take(limit)
            .map { it.word }
    }

    /**
     * Put the candidates *you* use ahead of the others, in your most-used
     * order; the rest follow behind, deduplicated.
     */
    fun rank(candidates: List<String>, limit: Int = 3): List<String> {
        val learned = words().map { it.lowercase() }.toSet()
        val mine = candidates.filter { it.lowercase() in learned }
        val rest = candidates.filter { it.lowercase() !in learned }
        // The learned set keeps the most-used order of words(), so its index ranks candidates;
        // distinct drops exact repeats only.
        return (mine.sortedBy { learned.indexOf(it.lowercase()) } + rest)
            .distinct()
            .take(limit)
    }
}
