package app.inmost.keyboard

object SuggestionRow {

    const val HOLD_MS = 400L

    /**
     * The next-word suggestions to show: only in [SuggestionMode.NEXT_WORD],
     * when learning is allowed and no partial word is typed.
     */
    fun next(mode: SuggestionMode, learnable: Boolean, typed: String, next: List<String>): List<String> =
        if (mode == SuggestionMode.NEXT_WORD && learnable && typed.isEmpty()) next else emptyList()

    /**
     * The word the cursor sits in, made of letters and [WORD_MARKS] on both
     * sides of the cursor.
     *
     * Null when the cursor is not in a word.
     */
    fun wordAt(before: String, after: String): WordSpan? {
        // Only letters and WORD_MARKS join the word, so digits, spaces and punctuation end it on
        // either side.
        val head = before.takeLastWhile { it.isWordChar() }
        val tail = after.takeWhile { it.isWordChar() }
        val word = head + tail
        if (word.isEmpty() || !word.all { it.isLetter() || it in WORD_MARKS }) return null
        // Offsets are relative to the cursor: before "he" and after "llo" give -2 to 3.
        return WordSpan(-head.length, tail.length, word)
    }

    private fun Char.isWordChar() = isLetter() || this in WORD_MARKS

    /** Marks that may appear inside a word. */
    private const val WORD_MARKS = "'’-"
}
