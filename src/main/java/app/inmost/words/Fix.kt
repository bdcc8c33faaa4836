package app.inmost.words

/**
 * One substitution rule: what the recognizer heard, and what it should read as instead.
 *
 * The matching itself lives in [WordsApply]; this type is only what the vocabulary file
 * carries.
 */
data class Fix(
    val heard: String,
    val replace: String,
    /** How `heard` is matched against the text; [FixMatch.LITERAL] is the norm. */
    val match: FixMatch = FixMatch.LITERAL,
)
