package app.inmost.feedback

/** Sends one report body and returns the answer. */
fun interface FeedbackTransport {
    /**
     * Called once per report per pass. Retries come from the outbox queue.
     */
    fun send(body: String): FeedbackAnswer
}
