package app.inmost.trial

/**
 * The trial clock, counted from first use.
 */
class TrialLedger(private val store: TrialStore) {

    /**
     * Starts the clock if it has not started. Calling this again
     * is a no-op.
     */
    fun start(now: Long = System.currentTimeMillis()) {
        // A known first use is never overwritten, so calling start() again cannot restart the
        // trial.
        if (store.firstUse == null) store.firstUse = now
    }

    /** Wall-clock millis of first use, or null if never started. */
    val firstUse: Long? get() = store.firstUse

    /**
     * A null record is dropped: earlier(null, 5) gives 5.
     */
    companion object {
        /** The earlier of two first-use records, or null if neither is known. */
        fun earlier(along: Long?, file: Long?): Long? =
            listOfNotNull(along, file).minOrNull()
    }
}
