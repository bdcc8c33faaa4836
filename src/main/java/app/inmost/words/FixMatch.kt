package app.inmost.words

/** How a [Fix] is matched, with the name it carries in the vocabulary file. */
enum class FixMatch(val wire: String) {
    LITERAL("literal"),
    REGEX("regex");

    companion object {
        /** The known match named by [wire], or null for one this build cannot read. */
        fun of(wire: String) = entries.find { it.wire == wire }
    }
}
