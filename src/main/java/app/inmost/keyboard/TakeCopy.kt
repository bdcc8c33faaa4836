package app.inmost.keyboard

/**
 * The take to copy: null when it is not learnable, or when it is blank.
 */
object TakeCopy {
    fun of(take: String, learnable: Boolean): String? {
        if (!learnable) return null
        // An empty or whitespace-only take gives null.
        return take.ifBlank { null }
    }
}
