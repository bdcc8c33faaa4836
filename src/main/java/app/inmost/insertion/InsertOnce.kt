/*
 * Keeps a bounded record of takes whose text was committed, so a repeated delivery of the same
 * take returns ALREADY instead of writing twice. The commit callback decides acceptance, and both
 * methods lock the instance.
 */
package app.inmost.insertion

/**
 * Writes each take's text exactly once.
 *
 * A take is remembered only after its write is accepted, so a refused write
 * can be tried again.
 */
class InsertOnce(private val remembered: Int = 8) {
    @Synchronized
    fun write(take: String, text: String, commit: (String) -> Boolean): Result {
        if (take in written) return Result.ALREADY
        if (!commit(text)) return Result.REFUSED
        written.addLast(take)
        // With the default of 8, a ninth take evicts the oldest, and that take could then be
        // written again.
        while (written.size > remembered) written.removeFirst()
        return Result.LANDED
    }

    @Synchronized
    fun done(take: String): Boolean = take in written

    // Oldest take first; the front is dropped once more than [remembered] are held.
    private val written = ArrayDeque<String>()

    enum class Result { LANDED, ALREADY, REFUSED }
}
