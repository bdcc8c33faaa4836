package app.inmost.bubble

import app.inmost.settings.AppPrefs

/** Keeps the bubble's position in the prefs; -1 in either coordinate means none is saved. */
object BubbleSpot {

    fun restore(prefs: AppPrefs, fallback: Spot): Spot {
        val x = prefs.bubbleX
        val y = prefs.bubbleY
        // Either coordinate at -1 discards both, so a half-saved position is never used.
        return if (x == -1 || y == -1) fallback else Spot(x, y)
    }

    fun save(prefs: AppPrefs, spot: Spot) {
        prefs.bubbleX = spot.x
        prefs.bubbleY = spot.y
    }
}
