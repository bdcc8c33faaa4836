package app.inmost.trial

/**
 * Where the install's first-use time lives.
 */
interface TrialStore {
    /**
     * Null until a first-use time has been stored.
     */
    var firstUse: Long?
}
