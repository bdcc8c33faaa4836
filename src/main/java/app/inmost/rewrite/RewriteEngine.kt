package app.inmost.rewrite

/**
 * LocalRewrite turns engine errors into a kept transcript with a reason rather than a throw.
 */
interface RewriteEngine {
    /**
     * Tidies a transcript.
     *
     * @param text what listening produced
     * @param waitMs how long to wait before giving up
     */
    fun tidy(text: String, waitMs: Long): RewriteResult
}
