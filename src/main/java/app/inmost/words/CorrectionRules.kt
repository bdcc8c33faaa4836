package app.inmost.words

import app.inmost.text.Apostrophe
import kotlin.text.Regex

/**
 * Pure logic for learning corrections from rewrites: splits text into words and finds the
 * changed span between two versions of a text.
 */
object CorrectionRules {

    /** A word as the diff sees it: a letter followed by letters, apostrophes or hyphens. */
    internal val WORD = Regex("[\\p{L}][\\p{L}'\\u2019\\-]*")

    /** Longest changed span, in words, that [spans] accepts. */
    const val MAX_SPAN_WORDS = 8

    /** Sightings needed before a correction applies. */
    const val APPLY_AFTER = 2

    /** Limit on stored pairs; the pure core does not enforce it. */
    const val MAX_PAIRS = 50

    fun words(text: String): List<String> = WORD.findAll(text).map { it.value }.toList()

    /**
     * The differing word spans between [before] and [after] once the common leading and trailing
     * words are dropped, or null when either span is empty, longer than [MAX_SPAN_WORDS] words,
     * or the two spans are the same up to apostrophes.
     */
    fun spans(before: String, after: String): Pair<String, String>? {
        val a = words(before)
        val b = words(after)

        var prefix = 0
        // Leading words that are equal up to apostrophes form the common prefix.
        while (prefix < a.size && prefix < b.size && Apostrophe.same(a[prefix], b[prefix])) prefix += 1

        var suffix = 0
        // The suffix never reaches into the prefix. With "see you tmrw ok" and "see you tomorrow
        // ok", the prefix is 2 and the suffix 1, giving tmrw → tomorrow.
        while (suffix < a.size - prefix && suffix < b.size - prefix
            && Apostrophe.same(a[a.size - 1 - suffix], b[b.size - 1 - suffix])
        ) suffix += 1

        val wrong = a.subList(prefix, a.size - suffix)
        val right = b.subList(prefix, b.size - suffix)
        // A pure insertion or deletion leaves one side empty and yields no pair.
        if (wrong.isEmpty() || right.isEmpty()) return null
        if (wrong.size > MAX_SPAN_WORDS || right.size > MAX_SPAN_WORDS) return null

        val wrongSpan = wrong.joinToString(" ")
        val rightSpan = right.joinToString(" ")
        if (Apostrophe.same(wrongSpan, rightSpan)) return null
        return wrongSpan to rightSpan
    }

    /** Status line suffix for [count] fixes; empty when there are none. */
    fun statusSuffix(count: Int): String = when {
        // Negative counts are treated as none.
        count <= 0 -> ""
        count == 1 -> " · 1 fix"
        else -> " · $count fixes"
    }
}
