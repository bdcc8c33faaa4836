package app.inmost.accounts

import java.util.concurrent.atomic.AtomicReference

/** Holds the Apple sign-in attempt that is waiting for its answer, if any. */
object AppleSignIn {

    /** The path that starts an Apple sign-in. */
    const val START = "/v1/accounts/apple/start"

    /** Said when no browser would open at all. */
    const val NO_BROWSER = "No browser would open, so Apple cannot sign this phone in."

    /** Said when the browser was opened but the sign-in never came back. */
    const val NOT_FINISHED = "The browser did not finish the sign-in."

    /** The attempt waiting on Apple's answer, or none. */
    private val waiting = AtomicReference<AppleAttempt?>(null)

    /** Marks [attempt] as the one waiting for the answer. */
    internal fun waitingOn(attempt: AppleAttempt) {
        // Replaces any earlier attempt, so only the latest one receives deliveries; an older
        // attempt then waits until it times out.
        waiting.set(attempt)
    }

    /** Clears [attempt] if it is still the one waiting. */
    internal fun finished(attempt: AppleAttempt) {
        // Compare-and-set leaves a newer attempt in place when this one was already replaced.
        waiting.compareAndSet(attempt, null)
    }

    /**
     * Gives the answer to whichever attempt is waiting, and says whether it
     * was taken.
     */
    fun deliver(link: String?): Boolean = waiting.get()?.deliver(link.orEmpty()) ?: false
}
