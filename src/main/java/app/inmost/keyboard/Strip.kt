package app.inmost.keyboard

/** What the strip above the keys shows. */
enum class Strip {
    /**
     * NONE is the empty state; the strip holds one kind of content at a time.
     */
    NONE,

    ACCENTS,

    FIXES,

    WORDS,

    REWRITE,

    EMOJI,
}
