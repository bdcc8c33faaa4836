package app.inmost.dictation

/** What has been written to disk for the in-progress take. */
data class TakeLength(val bytes: Int, val seconds: Float)
