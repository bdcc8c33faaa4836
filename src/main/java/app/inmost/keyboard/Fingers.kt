package app.inmost.keyboard

import android.view.MotionEvent
import android.view.View

/**
 * Concurrent-touch tracking: every finger that lands on a target is a FINGER
 * with its own pointer id, its own view, its own repeat timer and its own
 * `grazed` latch.
 */
class Fingers {

    /** `downX`/`downY` are RAW screen coordinates. */
    class Finger(
        val view: View, val downX: Float, val downY: Float, val grazed: Boolean,
    ) {
        var moved: Boolean = false
        var repeat: Runnable? = null
        var repeats: Int = 0
        var spent: Boolean = false
    }

    /**
     * Keyed by pointer id. Insertion order lets on() return the newest finger.
     */
    private val byId = linkedMapOf<Int, Finger>()

    val count: Int get() = byId.size

    /** Start the finger a DOWN begins on — index 0, but keyed by its id. */
    fun begin(event: MotionEvent, view: View, grazed: Boolean): Finger =
        Finger(view = view, downX = event.rawX, downY = event.rawY, grazed = grazed).also {
            // A DOWN that reuses an id replaces the finger stored under it.
            byId[event.getPointerId(0)] = it
        }

    /**
     * Uses the id at pointer index 0 only.
     */
    fun of(event: MotionEvent): Finger? = byId[event.getPointerId(0)]

    /** Remove the finger this event's pointer names, returning it. */
    fun end(event: MotionEvent): Finger? = byId.remove(event.getPointerId(0))

    /** The newest finger parked on [view], if any. */
    fun on(view: View): Finger? = byId.values.lastOrNull { it.view === view }

    /** Take every finger and forget it. */
    fun clear(): List<Finger> {
        // Copied first, because the live values view empties with the map.
        val out = byId.values.toList()
        byId.clear()
        return out
    }

    /**
     * A live view that changes as fingers begin and end.
     */
    val all: Collection<Finger> get() = byId.values
}
