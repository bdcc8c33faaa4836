package app.inmost.feedback

/** What a send came back with. */
sealed interface FeedbackAnswer {
  /** Accepted. */
  data object Sent : FeedbackAnswer

  /** Turned down by the server, with the HTTP status it answered. */
  data class Refused(val status: Int) : FeedbackAnswer {
    /** A 4xx reply other than 408 (timed out) and 429 (rate limited), which a retry won't fix. */
    val permanent: Boolean get() = status in 400..499 && status != 408 && status != 429
  }

  /** No answer came back at all. */
  data class Unreachable(val cause: String) : FeedbackAnswer
}
