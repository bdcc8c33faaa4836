package app.inmost.text

/**
 * Rules that hang on the punctuation marks.
 */
object Punctuation {

    /**
     * takesBackSpace needs [before] to be exactly two characters; any other length gives false.
     */
    private const val AFTER_WORD = ".,!?;:"

    /** Whether [label] is a mark that follows a word and is typed where [before] is a letter or
     *  digit followed by a space. */
    fun takesBackSpace(label: String, before: CharSequence?): Boolean =
        label.length == 1
            && label[0] in AFTER_WORD
            && before != null
            && before.length == 2
            && before[1] == ' '
            && before[0].isLetterOrDigit()

    /** Whether [before] ends in a letter, that is a word that no space has yet followed. */
    fun missedSpace(before: CharSequence?): Boolean =
        before != null && before.isNotEmpty() && before.last().isLetter()
}
