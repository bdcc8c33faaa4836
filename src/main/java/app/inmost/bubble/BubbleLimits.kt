package app.inmost.bubble

import android.graphics.Point

/**
 * Where the bubble may rest on the screen.
 */
object BubbleLimits {
    /** Room kept free on the right-hand side. */
    const val SIDE = 6

    /** Room kept free above the keyboard or the field. */
    const val GAP = 8

    /**
     * The top-left corner the bubble may rest at.
     *
     * The bottom bound is the keyboard when it is up, or the screen otherwise,
     * and the field's top when that is higher. Both bounds take the window's
     * offset into account and never go below zero.
     */
    fun place(
        x: Int,
        y: Int,
        screen: Point,
        size: Point,
        offset: Point,
        ime: Int,
        field: Int,
        gap: Int = GAP,
        side: Int = SIDE,
    ): Point {
        // An ime of zero or less means the keyboard is down.
        val floor = if (ime > 0) ime else screen.y
        val limit = if (field > 0) minOf(floor, field) else floor
        // Example: field 1500, size 120, gap 8, no offset gives bottom 1372. Screen width 1080
        // with side 6 gives right 954.
        val bottom = (limit - size.y - gap - offset.y).coerceAtLeast(0)
        val right = (screen.x - size.x - side - offset.x).coerceAtLeast(0)
        // Both bounds are at least zero, so coerceIn never gets a max below its min.
        return Point(x.coerceIn(0, right), y.coerceIn(0, bottom))
    }
}
