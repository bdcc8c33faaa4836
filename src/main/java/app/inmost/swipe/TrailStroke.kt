package app.inmost.swipe

/**
 * How many points of the current gesture the trail has already drawn, so a redraw takes only the
 * new ones.
 */
class TrailStroke {
    private var drawn = 0

    /**
     * The points of a gesture now [points] long that are already drawn. 0 when the gesture holds
     * fewer than that, which makes it a new gesture.
     */
    fun resume(points: Int): Int {
        if (points < drawn) drawn = 0
        return drawn
    }

    /** The first [points] points are drawn. */
    fun drew(points: Int) {
        drawn = points
    }

    /** Nothing is drawn. */
    fun reset() {
        drawn = 0
    }
}
