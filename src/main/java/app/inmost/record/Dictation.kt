package app.inmost.record

/** One dictation kept in the history: its words, when it was delivered, and how long it ran. */
data class Dictation(val text: String, val at: Long, val seconds: Int)
