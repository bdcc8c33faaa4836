package app.inmost.text

/**
 * A window of the text behind the caret, at most [keep] characters long, kept so the keyboard can
 * tell whether a sentence just ended.
 */
class SentenceTail(private val keep: Int = 32) {

    /**
     * Holds at most [keep] characters once reset() or trim() has run.
     */
    private val chars = StringBuilder()

    /** True when the window's start fell in the middle of a word. */
    var cut = false
        private set

    /** The text heard so far, newest at the end. */
    val text: CharSequence get() = chars

    /** The text heard so far, without the partial word at its start when the window cut one. */
    val whole: String get() = wholeOf(chars, cut)

    /** When capitals are wanted. */
    var rule: CapsRule = CapsRule.Sentences

    /** Whether the text heard so far wants a capital next under [rule]. */
    val armed: Boolean get() = Capitals.wantsCapital(chars, rule)

    /** Starts over from [before], the text behind the caret, keeping its last [keep] characters. */
    fun reset(before: CharSequence?) {
        chars.setLength(0)
        cut = false
        if (before == null) return
        val start = kotlin.math.max(0, before.length - keep)
        // Cut only when both the character before the window and the first kept one are letters or
        // digits, so the window split a word.
        cut = start in 1 until before.length && before[start - 1].isLetterOrDigit() && before[start].isLetterOrDigit()
        chars.append(before, start, before.length)
    }

    /** Writing went through: what was written, in the order it went. */
    fun feed(text: CharSequence) {
        chars.append(text)
        trim()
    }

    /** Writing came off: [count] characters are removed from the end. */
    fun drop(count: Int) {
        if (count <= 0) return
        // Removing more than is held just empties the window. cut is cleared only when nothing is
        // left, because the partial word may still lead.
        chars.setLength(kotlin.math.max(0, chars.length - count))
        if (chars.isEmpty()) cut = false
    }

    /** Forgets everything heard. */
    fun clear() { chars.setLength(0); cut = false }

    private fun trim() {
        if (chars.length <= keep) return
        val drop = chars.length - keep
        // With keep=32 and 35 characters, drop=3; cut compares the third and fourth characters.
        cut = drop in 1 until chars.length && chars[drop - 1].isLetterOrDigit() && chars[drop].isLetterOrDigit()
        chars.delete(0, drop)
    }

    companion object {
        /** [text], or, when [cut] says it starts in the middle of a word, what follows that partial
         *  word and the character after it. Apostrophes count as part of a word. Empty when the
         *  whole text is that partial word. */
        fun wholeOf(text: CharSequence, cut: Boolean): String {
            if (!cut) return text.toString()
            var i = 0
            // Skips the partial word.
            while (i < text.length && (text[i].isLetterOrDigit() || Apostrophe.isApostrophe(text[i]))) i++
            if (i == text.length) return ""
            // The +1 also drops the character right after the partial word.
            return text.subSequence(i + 1, text.length).toString()
        }
    }
}
