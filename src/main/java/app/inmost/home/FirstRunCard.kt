package app.inmost.home

/** What the first-run download card shows. */
data class FirstRunCard(
    /** What the button says. */
    val label: String,
    /** Whether a download is in progress. */
    val running: Boolean,
    /** Why the last try ended, or null. */
    val note: String?,
)
