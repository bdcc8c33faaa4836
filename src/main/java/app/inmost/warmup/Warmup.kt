package app.inmost.warmup

/**
 * Calibrated practice: the tester works real passages and the engine learns their gestures directly.
 */
object Warmup {

    const val WORDS: Int = 120

    /**
     * Lowercase only, so nextPassage lowercases each word before checking it against the letters
     * still missing.
     */
    val ALPHABET: List<Char> = ('a'..'z').toList()

    val FLAVOURS: List<String> = listOf("story", "everyday", "work")

    /** How a practiced word came out. */
    enum class Result {
        /** Right first time. */
        RIGHT_FIRST,

        /** Right once fixed. */
        RIGHT_LATER,

        /** Not right. */
        WRONG,

        /** Not scored. */
        IGNORED,
    }
}
