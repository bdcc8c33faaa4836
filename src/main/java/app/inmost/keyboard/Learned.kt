package app.inmost.keyboard

/**
 * What produced a token we were about to learn. The `when` below has no
 * else, so a new producer must state whether it counts.
 */
enum class Learned(val id: String) {
    /** Typed by hand. */
    TYPED("typed"),

    /** A picked suggestion chip. */
    CHIP("chip"),

    /** Resolved off a swipe path. */
    SWIPE("swipe"),

    /** Heard on the mic. */
    DICTATION("dictation"),

    /** Typed as a correction. */
    CORRECTION("correction"),
    ;

    /** Whether this counts as typing: only hand-typed words and corrections do. */
    val counts: Boolean
        get() = when (this) {
            TYPED, CORRECTION -> true
            // Listing every other entry keeps this exhaustive without else, so a new entry won't
            // compile until sorted.
            CHIP, SWIPE, DICTATION -> false
        }
}
