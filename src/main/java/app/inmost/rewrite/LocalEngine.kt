package app.inmost.rewrite

/**
 * Gives back bare text rather than a result with a notice. A failure shows only as a throw.
 */
interface LocalEngine {
    /** Tidies [text], inside [waitMs]. Throws when it cannot be, which the caller fences. */
    fun tidy(text: String, waitMs: Long): String
}
