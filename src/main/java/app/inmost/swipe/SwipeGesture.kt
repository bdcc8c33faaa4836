package app.inmost.swipe

import kotlin.math.hypot

/**
 * One swipe-typing gesture: the run of touched letters — the "key path" — plus the
 * raw points the finger moved through.
 *
 * The caller supplies pixel coordinates; [KeyGeometry] maps each point to a letter.
 * A point that merely stays on the last letter never extends the path.
 */
class SwipeGesture(private val geometry: KeyGeometry) {

    private companion object {
        /** Initial point capacity; the buffers double when full. */
        const val CAPACITY = 256

        const val PREVIEW_KEYS = 2
    }

    private val keys = ArrayList<String>()
    /**
     * xs and ys grow together and share count as their length, so one point never ends up split
     * across them.
     */
    private var xs = FloatArray(CAPACITY)
    private var ys = FloatArray(CAPACITY)
    private var count = 0

    /** The swipe's letter path: consecutive repeats collapsed, comma-joinable. */
    val path: List<String> get() = keys

    /** How many points the finger has produced so far. */
    val points: Int get() = count

    /** X coordinate of point [index]. */
    fun x(index: Int): Float = xs[index]

    /** Y coordinate of point [index]. */
    fun y(index: Int): Float = ys[index]

    /** Whether the path spans two or more keys — the only thing worth decoding. */
    val isGesture: Boolean get() = keys.size >= 2

    /** Total distance travelled in pixels. */
    val travel: Float
        get() {
            var total = 0f
            // Starts at the second point; with fewer than two points the travel is 0.
            for (i in 1 until count) {
                total += hypot((xs[i] - xs[i - 1]).toDouble(), (ys[i] - ys[i - 1]).toDouble()).toFloat()
            }
            return total
        }

    /**
     * Begin a swipe on [label] at (x, y). The swipe is no gesture until its first
     * movement over another key.
     */
    fun start(label: String, x: Float, y: Float) {
        // Resets both the key path and the points, so nothing from an earlier swipe carries over.
        clear()
        keys += label
        // The first key comes from the caller's label, not from geometry, but its point is stored
        // like any other.
        add(x, y)
    }

    /**
     * Feed one move point. Returns whether it extended the key path.
     */
    fun move(x: Float, y: Float): Boolean {
        // Every point is kept, even off-key or repeated ones, so travel and the raw trail cover
        // the whole movement.
        add(x, y)
        val letter = geometry.letterAt(x, y) ?: return false
        // Only consecutive repeats are dropped: a, b, a keeps all three.
        if (keys.lastOrNull() == letter) return false
        keys += letter
        return true
    }

    /** Drop the current swipe entirely. */
    fun clear() {
        keys.clear()
        // The buffers keep their grown size, and old values are overwritten by later adds.
        count = 0
    }

    private fun add(x: Float, y: Float) {
        // Doubles when full: 256 → 512 → 1024.
        if (count == xs.size) {
            xs = xs.copyOf(count * 2)
            ys = ys.copyOf(count * 2)
        }
        xs[count] = x
        ys[count] = y
        count++
    }
}
