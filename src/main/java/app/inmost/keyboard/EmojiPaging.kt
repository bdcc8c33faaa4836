/*
 * Pages emoji in grids of 24 and wraps page steps.
 */
package app.inmost.keyboard

/** The page rule of the emoji grid. */
object EmojiPaging {
    const val PER_ROW = 8
    const val ROWS = 3
    const val PER_PAGE = PER_ROW * ROWS

    /**
     * Rounds up with at least one page: 0 gives 1, 25 gives 2.
     */
    fun pages(count: Int): Int = ((count + PER_PAGE - 1) / PER_PAGE).coerceAtLeast(1)

    fun page(emoji: List<String>, index: Int): List<String> {
        if (emoji.isEmpty()) return emptyList()
        val i = index.coerceIn(0, pages(emoji.size) - 1)
        return emoji.subList(i * PER_PAGE, ((i + 1) * PER_PAGE).coerceAtMost(emoji.size))
    }

    /**
     * Index 0 stepped by -1 over 3 pages gives 2.
     */
    fun step(index: Int, by: Int, pages: Int): Int =
        if (pages <= 1) 0 else ((index + by) % pages + pages) % pages
}
