package app.inmost.text

import app.inmost.keyboard.Shift

object Capitals {

    private const val ENDINGS = ".!?\n…"
    private const val CLOSERS = "\"')]}»”’"
    private const val SPACES = " \t"
    /**
     * Keys are lowercase in both apostrophe shapes, since pronoun() lowercases the word but does
     * not straighten it.
     */
    private val PRONOUNS = mapOf(
        "i" to "I", "i'm" to "I'm", "i’m" to "I’m",
        "i've" to "I've", "i’ve" to "I’ve", "i'll" to "I'll", "i’ll" to "I’ll",
        "i'd" to "I'd", "i’d" to "I’d",
    )
    // The word i on its own, or one of its contractions with either apostrophe shape.
    private val PRONOUN_WORD = Regex("""\bi(?:['’](?:m|ll|ve|d))?\b""")

    /** Whether a capital is wanted next, read off the text that precedes the caret.
     *  [rule] says when capitals are wanted. */
    fun wantsCapital(before: CharSequence?, rule: CapsRule = CapsRule.Sentences): Boolean =
        when (rule) {
            CapsRule.None -> false
            CapsRule.Characters -> true
            // A newline is not in SPACES, so it is checked on its own; null or empty text also
            // wants a capital.
            CapsRule.Words -> before.isNullOrEmpty()
                || before.last() in SPACES
                || before.last() == '\n'
            // With no mark at all (null, empty, or only spaces and closers), the caret is at a
            // start, so a capital is wanted.
            CapsRule.Sentences -> markBefore(before)?.let { it in ENDINGS } ?: true
        }

    /** Whether the last real mark before the caret ends a sentence. False when
     *  there is none yet. */
    fun endsSentence(before: CharSequence?): Boolean =
        markBefore(before)?.let { it in ENDINGS } ?: false

    private fun markBefore(before: CharSequence?): Char? {
        if (before == null) return null
        var i = before.length - 1
        // Closing quotes and brackets are skipped so that `end." ` still reads the period.
        while (i >= 0 && (before[i] in SPACES || before[i] in CLOSERS)) i--
        return if (i >= 0) before[i] else null
    }

    /** If [word] is the word i or one of its contractions, its proper form. */
    fun pronoun(word: String): String? = PRONOUNS[word.lowercase()]

    /** [word] cased to [shift]. */
    fun cased(word: String, shift: Shift): String = when (shift) {
        Shift.OFF -> word
        Shift.ON -> if (word.isEmpty()) word else word[0].uppercaseChar() + word.substring(1)
        Shift.LOCKED -> word.uppercase()
    }

    /** [text] lowercased as a sentence: its first letter capitalised and every
     *  i made I. */
    fun sentenced(text: String): String {
        if (text.isEmpty()) return text
        // Lowercased first so `I'M` becomes `i'm` and matches the regex and map.
        val lowered = PRONOUN_WORD.replace(text.lowercase()) {
            PRONOUNS[it.value] ?: it.value
        }
        // Runs after the pronoun pass, so a leading `i` comes out as `I` either way.
        return lowered.replaceFirstChar { it.uppercaseChar() }
    }

    /** Whether [language] is English, the one language whose pronoun rule is
     *  built in. */
    fun english(language: String): Boolean = language.startsWith("en", ignoreCase = true)
}
