package app.inmost.bubble

/** Log lines about a take's text. The words themselves are never logged, only their size. */
object BubbleLog {
    fun line(label: String, text: String): String =
        "$label: chars=${text.length} words=${text.split(WHITESPACE).count { it.isNotEmpty() }}"

    private val WHITESPACE = Regex("\\s+")
}
