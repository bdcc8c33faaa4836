package app.inmost.text

/**
 * When capitals are wanted while typing.
 */
enum class CapsRule {
    /** At the start of every sentence, worked out from what has just been
     *  typed. */
    Sentences,

    /** At the start of every word. */
    Words,

    /** For every character. */
    Characters,

    /** Never. */
    None,
}
