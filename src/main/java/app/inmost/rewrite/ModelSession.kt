/*
 * Holds at most one native model handle, keyed by the weights file and library directory. It
 * reuses the handle while both match and reloads when either changes. use() and the deferred
 * close() share one lock, so work on the handle runs one call at a time.
 */
package app.inmost.rewrite

import java.io.File

class ModelSession(
    private val open: (File, String) -> Long,
    private val free: (Long) -> Unit,
    private val later: (() -> Unit) -> Unit,
) {
    private val lock = Any()
    private var loaded: Loaded? = null

    fun <T> use(weights: File, libDir: String, work: (Long) -> T): T = synchronized(lock) {
        // Reuses the handle only when both the file and the directory match.
        val held = loaded?.takeIf { it.weights == weights && it.libDir == libDir }
            ?: load(weights, libDir)
        work(held.handle)
    }

    private fun load(weights: File, libDir: String): Loaded {
        // Frees the old handle and clears it before opening, so a failed open leaves no stale
        // handle.
        loaded?.let { free(it.handle); loaded = null }
        val handle = open(weights, libDir)
        // A handle of 0 means failure, and the caller of use() gets the exception.
        if (handle == 0L) throw IllegalStateException("the model did not load")
        return Loaded(weights, libDir, handle).also { loaded = it }
    }

    /** Frees the context after whatever is finishing its answer has finished it. */
    fun close() = later {
        synchronized(lock) { loaded?.let { free(it.handle) }; loaded = null }
    }

    private class Loaded(val weights: File, val libDir: String, val handle: Long)
}
