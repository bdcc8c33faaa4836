package app.inmost.swipe

/** Coordinate source for one keyboard layout. */
interface KeyGeometry {
    /**
     * A null result has to be handled by every caller.
     */
    fun letterAt(x: Float, y: Float): String?
}
