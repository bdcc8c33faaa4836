package app.inmost.accounts

import java.io.Closeable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * One Apple sign-in attempt waiting for its answer to be passed back, matched
 * by the state it was started with.
 */
class AppleAttempt internal constructor(private val state: String) : Closeable {

    /** Set once the attempt is closed; later deliveries are refused. */
    @Volatile
    private var ended = false

    private val arrived = CountDownLatch(1)
    private val answer = AtomicReference<Handback?>(null)

    /**
     * Passes the answer back. Answers once — a second copy, or one that names
     * another sign-in, changes nothing.
     */
    fun deliver(fragment: String): Boolean {
        if (ended) return false
        val got = Handback.read(fragment)
        if (got.state != state) return false
        // Only the first matching answer is kept; a duplicate loses here, so the latch counts down
        // once.
        if (!answer.compareAndSet(null, got)) return false
        arrived.countDown()
        return true
    }

    /** Waits for the answer, until the patience runs out or this ends. */
    fun await(patienceMs: Long = SignInFlow.PATIENCE_MS): Handback? {
        // Whether the wait timed out is not checked: timeout and close both fall through to
        // whatever answer is held, possibly null.
        arrived.await(patienceMs, TimeUnit.MILLISECONDS)
        return answer.get()
    }

    override fun close() {
        ended = true
        // Releases any waiter at once, so a closed attempt never holds a thread until the patience
        // runs out.
        arrived.countDown()
    }
}
