package app.inmost.feedback

/** Where reports go, and how big the log may be. */
object FeedbackWire {
    const val ENDPOINT = "https://feedback.example/v1/feedback"
    const val FALLBACK = "https://reports-fallback.example/v1/feedback"

    const val SCHEMA = "inmost.feedback/1"

    /** Platform on every report. */
    const val PLATFORM = "android"

    /**
     * The log limit named in the object comment. payload() attaches the tail exactly as
     * Diagnostics returns it.
     */
    const val LOG_BUDGET = 64_000
}
