package app.inmost.keyboard

/**
 * Decides whether the remembered keyboard is somewhere to switch back to.
 */
object ImeHistory {

    /** What to switch back to, or null when there is nowhere we can honestly return to. */
    fun target(record: String?, ourPackage: String): String? {
        // Null, empty or whitespace-only records count as nowhere.
        if (record.isNullOrBlank()) return null
        // Handing focus back to ourselves goes nowhere, so it is treated as having gone nowhere.
        if (record.substringBefore('/') == ourPackage) return null
        // An id without '/' is compared whole against our package.
        return record
    }
}
