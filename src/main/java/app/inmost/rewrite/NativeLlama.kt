package app.inmost.rewrite

/** The JNI bridge into the native model runtime. */
object NativeLlama {
    /**
     * Runs once, when the object is first used. A load failure is captured rather than thrown, so
     * available reports false.
     */
    private val loaded = runCatching { System.loadLibrary("inmost_llama_jni") }
    val available: Boolean get() = loaded.isSuccess

    /**
     * Gives "unavailable" when the library did not load or the native call throws.
     */
    val version: String get() = if (available) runCatching { version() }.getOrDefault("unavailable") else "unavailable"

    external fun free(handle: Long)

    /** @return a context handle, or 0 if the weights did not open. */
    external fun load(path: String, nativeLibraryDir: String, threads: Int, contextTokens: Int): Long

    external fun tidy(
        handle: Long,
        system: String,
        user: String,
        maxTokens: Int,
        timeoutMs: Long,
    ): String

    external fun version(): String
}
