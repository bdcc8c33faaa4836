package app.inmost.rewrite

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs a [RewriteEngine] under a deadline.
 *
 * The call runs on a worker thread and that worker is cancelled if it has not finished by the
 * deadline. When the rewrite runs late or fails, the transcript comes back unchanged, carried
 * alongside the reason.
 */
class Rewriter(private val log: (String) -> Unit = {}) : AutoCloseable {

    // Daemon threads, so a worker still running after a cancel never keeps the process alive. A
    // cached pool adds a thread whenever all existing ones are busy.
    private val workers: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "inmost-rewrite").apply { isDaemon = true }
    }

    fun tidy(engine: RewriteEngine, text: String, waitMs: Long): RewriteResult {
        // A blank transcript comes back at once, without a worker.
        if (text.isBlank()) return RewriteResult.kept(text, RewriteResult.nothing)
        // The same waitMs goes to the engine and also bounds the wait below.
        return within(text, waitMs) { engine.tidy(text, waitMs) }
    }

    private fun within(text: String, waitMs: Long, work: () -> RewriteResult): RewriteResult {
        val attempt = workers.submit<RewriteResult> { work() }
        return try {
            attempt.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // Interrupts the worker. An engine that ignores interrupts may keep running after the
            // transcript is returned.
            attempt.cancel(true)
            log("rewrite went past $waitMs ms, keeping the transcript")
            RewriteResult.kept(
                text,
                "Rewrite took longer than ${RewriteBudget.label(waitMs.toInt())}, " +
                "so the transcript is as it was heard.",
            )
        } catch (problem: Exception) {
            // This also covers an ExecutionException from the work itself and an interrupt of the
            // waiting thread.
            attempt.cancel(true)
            log("rewrite failed: ${problem.javaClass.simpleName}")
            RewriteResult.kept(text, "Rewrite did not answer, so the transcript is as it was heard.")
        }
    }

    override fun close() {
        // Interrupts any rewrite still running. Later calls to tidy will be rejected.
        workers.shutdownNow()
    }
}
