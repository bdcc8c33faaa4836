package app.inmost.keyboard

/** What a lifted finger commits. */
enum class Release { WORD, KEY, NOTHING }
