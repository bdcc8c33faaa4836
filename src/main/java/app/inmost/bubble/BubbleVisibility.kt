package app.inmost.bubble

/**
 * Whether the overlay may be on screen: only when enabled, and not when known to be outside a
 * text field. An unknown [inField] still lets it show.
 */
object BubbleVisibility {

    fun onScreen(enabled: Boolean, inField: Boolean?): Boolean =
        enabled && inField != false
}
