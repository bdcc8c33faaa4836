package app.inmost.nextword

import java.util.Locale

/**
 * Chat-speak expansion — `u` becomes `you`, `r` becomes `are`, and the rest.
 */
internal object Chat {

    /**
     * Keys are lowercase, and expand lowercases its argument with Locale.ROOT, so "U" and "THX"
     * match too.
     */
    private val EXPANSIONS = mapOf(
        "u" to "you",
        "ur" to "your",
        "r" to "are",
        "y" to "why",
        "n" to "and",
        "b" to "be",
        "k" to "ok",
        "thx" to "thanks",
        "pls" to "please",
        "2" to "to",
        "4" to "for",
        "8" to "ate",
    )

    /** The expansion of [word] if it is a known chat abbreviation, else `null`. */
    fun expand(word: String): String? = EXPANSIONS[word.lowercase(Locale.ROOT)]
}
