package app.inmost.words

/** One word of the lexicon, and how often you've used it. */
data class Word(val word: String, val uses: Long)
