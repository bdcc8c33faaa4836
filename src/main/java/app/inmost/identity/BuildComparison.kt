/*
 * Decides whether the bench and standard stamps name the same commit, and picks the status line to
 * show.
 */
package app.inmost.identity

/** Bench-to-Standard comparison rules. */
data class BuildComparison(
    val bench: String,
    val standard: String?,
) {
    val comparable: Boolean
        get() = commit(bench).let { it.isNotBlank() && it == commit(standard) }

    val message: String
        get() = if (comparable) {
            "Inmost Bench · $bench"
        } else {
            val installed = standard?.takeIf(String::isNotBlank) ?: "missing or unstamped"
            "Inmost $installed · Bench $bench — nothing recorded; install both: apps/android/tools/install-phone.sh"
        }

    /**
     * Cuts from the first "-dirty", so "abc-dirty" matches "abc". A null stamp gives empty, which
     * never makes the pair comparable.
     */
    private fun commit(stamp: String?): String = stamp?.substringBefore(DIRTY).orEmpty()

    private companion object {
        const val DIRTY = "-dirty"
    }
}
