package app.inmost.feedback

/** One outgoing item: the exact body that was written for it, and when. */
data class QueuedReport(
    val id: String,
    val body: String,
    val at: Long,
    val attempts: Int = 0,
)
