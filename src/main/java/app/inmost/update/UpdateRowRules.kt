package app.inmost.update

/** The row's wording and its single visibility rule. */
object UpdateRowRules {
    const val UPDATE = "Update"
    const val RETRY = "Try again"
    const val FAILED = "Update failed"
    /**
     * AVAILABLE and DOWNLOADING take the build's version through %s, and the rest are used as they
     * stand.
     */
    const val AVAILABLE = "Update %s available"
    const val DOWNLOADING = "Downloading update %s…"

    /** Shown exactly when a build is known and is newer than [installed]. */
    fun visible(
        build: PublishedBuild?,
        installed: Int,
    ): Boolean = build != null && build.newerThan(installed)
}
