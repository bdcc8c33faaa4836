package app.inmost.rewrite

import android.util.Log
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Tidies what was heard with a local llama.cpp model, on the device itself.
 *
 * The model is loaded on first use into a session shared by every engine, and its
 * closing runs on a thread of its own.
 */
object LlamaRuntime {

    /** The llama.cpp licence line. */
    const val LICENSE = "llama.cpp, by the ggml authors: MIT. The full text ships in this app."

    private const val tag = "InmostRewrite"

    /**
     * A single thread runs closes one at a time and in order. As a daemon thread, it does not keep
     * the process alive.
     */
    private val closer: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "inmost-rewrite-close").apply { isDaemon = true }
    }

    /**
     * Freeing is handed to closer, so whoever closes the session does not wait for the native
     * memory to be released.
     */
    private val session = ModelSession(::load, NativeLlama::free) { work ->
        closer.execute { work() }
    }

    /** Whether this phone may run the model at all. */
    val available: Boolean get() = NativeLlama.available

    fun engine(weights: File, nativeLibraryDir: String, style: RewriteStyle, verbose: Boolean = false): LocalEngine =
        object : LocalEngine {
            // Every engine uses the one session. The style belongs to the engine, not to the
            // loaded model.
            override fun tidy(text: String, waitMs: Long): String =
                session.use(weights, nativeLibraryDir) { handle -> take(handle, style, text, waitMs, verbose) }
        }

    /** Asks the loaded model to tidy [text]; throws when it gives no answer. */
    internal fun take(
        handle: Long,
        style: RewriteStyle,
        text: String,
        waitMs: Long,
        verbose: Boolean = false,
        ask: (Long, String, String, Int, Long) -> String? = NativeLlama::tidy,
    ): String {
        val system = RewritePrompt.system(style)
        val prompt = RewritePrompt.text(text)
        val started = System.nanoTime()
        // The token limit comes from the input text. A null answer becomes an
        // IllegalStateException.
        val answer = ask(handle, system, prompt, RewritePrompt.maxTokens(text), waitMs)
            ?: error("the model could not read the prompt")
        // Verbose logging writes the prompt and the answer, which contain what was said.
        if (verbose) {
            Log.i(
                tag,
                "local model answered in ${(System.nanoTime() - started) / 1_000_000L} ms (${style.id}): " +
                    "\"$prompt\" -> \"$answer\"",
            )
        }
        return answer
    }

    private fun load(weights: File, nativeLibraryDir: String): Long {
        val started = System.nanoTime()
        val handle = NativeLlama.load(weights.path, nativeLibraryDir, RewritePrompt.threads(), RewritePrompt.CONTEXT_TOKENS)
        // A handle of 0 means nothing loaded; throwing means a zero handle is never returned.
        if (handle == 0L) {
            throw IllegalStateException("the model did not load")
        }
        Log.i(
            tag,
            "local model loaded: ${weights.name} in ${(System.nanoTime() - started) / 1_000_000L} ms, " +
                "llama.cpp ${NativeLlama.version}",
        )
        return handle
    }

    fun close() {
        session.close()
    }
}
