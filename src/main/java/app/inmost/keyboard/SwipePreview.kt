package app.inmost.keyboard

import app.inmost.swipe.Swipe

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Decodes swipes on a worker thread, newest first, and hands the words back
 * through [post].
 */
class SwipePreview(
    private val decode: (SwipeAsk) -> List<Swipe.Candidate>,
    private val onWords: (List<Swipe.Candidate>) -> Unit,
    /**
     * Where results are delivered; this keeps the class free of Android
     * imports of its own.
     */
    private val post: (Runnable) -> Unit,
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "inmost-swipe").apply { isDaemon = true }
    },
) {
    private var waiting: SwipeAsk? = null
    private var running = false
    private var closed = false
    private val lock = Any()

    /**
     * Decode [ask], after whatever is in flight. A request made while one
     * waits replaces it: only the newest geometry decodes.
     */
    fun ask(ask: SwipeAsk) {
        synchronized(lock) {
            if (closed) return
            waiting = ask
            // A worker already pumping takes the new ask when its current decode ends, so no
            // second task is queued.
            if (running) return
            running = true
        }
        worker.execute { pump() }
    }

    /** Drop the waiting ask, if any; one already decoding still posts its words. */
    fun clear() {
        synchronized(lock) {
            waiting = null
        }
    }

    /** The keyboard is going away: take no more asks and stop the worker. */
    fun close() {
        synchronized(lock) {
            closed = true
            waiting = null
        }
        // shutdownNow interrupts the worker thread if a decode is running.
        worker.shutdownNow()
    }

    private fun pump() {
        while (true) {
            // Taking the ask and clearing running share one lock, so an ask
            // that arrives as the worker finishes is never stranded.
            val ask = synchronized(lock) {
                val next = waiting
                waiting = null
                // Clearing running with the empty take under one lock means a later ask either is
                // seen here or starts a new pump.
                if (next == null) running = false
                next
            }
            if (ask == null) return
            // The decode runs outside the lock, so asks made meanwhile only replace waiting.
            val words = decode(ask)
            // One post per decoded ask, in decode order.
            post(Runnable {
                onWords(words)
            })
        }
    }
}
