package app.inmost.swipe

/** How many points of the gesture on show a trail has drawn. */
class TrailStroke {
    private var drawn = 0

    /** The points of this gesture already drawn; 0 for a new gesture (fewer points than drawn). */
    fun resume(points: Int): Int {
        if (points < drawn) drawn = 0
        return drawn
    }

    fun drew(points: Int) {
        drawn = points
    }

    fun reset() {
        drawn = 0
    }
}
