package app.inmost.text

/**
 * The apostrophe's two shapes, evened out for comparison.
 *
 * Keyboards type either the straight quote U+0027 or the curly quote
 * U+2019, so the same word can arrive in either shape. Comparing words
 * with the shape evened out keeps `don’t` and `don't` the same word.
 */
object Apostrophe {
    /**
     * Compared as single Chars, so only U+0027 and U+2019 count; other quote-like marks are left
     * as they are.
     */
    const val STRAIGHT: Char = '\''
    const val CURLY: Char = '’'

    /** [text] with every curly apostrophe made straight. Returns the same instance when nothing changes. */
    fun straight(text: String): String =
        if (text.indexOf(CURLY) < 0) text else text.replace(CURLY, STRAIGHT)

    /** True when [a] and [b] are the same word, apostrophe shape and case ignored. */
    fun same(a: String, b: String): Boolean =
        straight(a).equals(straight(b), ignoreCase = true)

    /** True when [c] is either apostrophe shape. */
    fun isApostrophe(c: Char): Boolean = c == STRAIGHT || c == CURLY
}
