/*
 * Counts dictations in progress under one lock; end stops at zero and reset clears the count.
 */
package app.inmost.dictation

object DictationInFlight {
    private var open = 0

    @Synchronized
    fun begin() {
        open++
    }

    @Synchronized
    fun end() {
        if (open > 0) open--
    }

    @Synchronized
    fun any(): Boolean = open > 0

    @Synchronized
    fun reset() {
        open = 0
    }
}
