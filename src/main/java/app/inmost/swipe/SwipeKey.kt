package app.inmost.swipe

/**
 * One key as the swipe matcher sees it: its label, centre and size.
 */
data class SwipeKey(
    val label: Char,
    val centerX: Float,
    val centerY: Float,
    val width: Float,
    val height: Float,
)
