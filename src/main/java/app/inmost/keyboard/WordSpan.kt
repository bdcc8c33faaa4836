package app.inmost.keyboard

/** A word and the span it covers, from [start] to [end]. */
data class WordSpan(val start: Int, val end: Int, val word: String)
