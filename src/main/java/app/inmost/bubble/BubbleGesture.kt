package app.inmost.bubble

import kotlin.math.abs

/**
 * Tells a tap from a hold from a drag.
 */
class BubbleGesture(private val holdMillis: Long, private val slop: Int) {
    private var downAt = 0L
    private var carried = false

    fun down(now: Long) {
        downAt = now
        carried = false
    }

    /** True once the bubble has moved past the slop, so the release counts as a drop. */
    fun move(dx: Int, dy: Int): Boolean {
        // Once past the slop it stays carried until the next down, even if moved back.
        if (abs(dx) > slop || abs(dy) > slop) carried = true
        return carried
    }

    fun up(now: Long): End = when {
        // A drag wins over a long press.
        carried -> End.DROPPED
        // The hold is measured at release. Exactly holdMillis counts as a hold.
        now - downAt >= holdMillis -> End.SETTINGS
        else -> End.TAP
    }

    enum class End { TAP, SETTINGS, DROPPED }
}
