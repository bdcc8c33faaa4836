package app.inmost.bubble

/** A top-left corner on the screen, in pixels. */
data class Spot(val x: Int, val y: Int)
