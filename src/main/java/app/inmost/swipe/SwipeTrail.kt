package app.inmost.swipe

import app.inmost.keyboard.KeyboardLayout
import kotlin.math.hypot

/**
 * A swipe and the keys it was drawn over, in the units [SwipeStore] stores: key-area pixels divided
 * by the area's longer side, so both axes run 0..1 at one scale and distances keep their shape.
 */
object SwipeTrail {

    /** Points every trail is resampled to; the decoder and the store read exactly this many. */
    const val POINTS = 64

    /** A gesture resampled to [POINTS] points evenly along its length. */
    class Trail(private val xs: FloatArray, private val ys: FloatArray, val durationMs: Int) {
        val size: Int get() = xs.size

        fun x(i: Int): Float = xs[i]

        fun y(i: Int): Float = ys[i]

        /** Arc length. */
        val length: Float = (1 until size).sumOf { hypot(xs[it] - xs[it - 1], ys[it] - ys[it - 1]).toDouble() }.toFloat()
    }

    /** One letter key: its centre and its own half-width [rx] and half-height [ry]. */
    data class Key(val letter: Char, val cx: Float, val cy: Float, val rx: Float, val ry: Float)

    /** The letter keys of one layout, with the key pitch measures the decoder scores in. */
    class Layout private constructor(val keys: List<Key>) {
        private val byLetter = keys.associateBy { it.letter }

        /** Horizontal and vertical key pitch: a key's mean width and height. */
        val rx: Float = keys.map { it.rx * 2 }.average().toFloat()
        val ry: Float = keys.map { it.ry * 2 }.average().toFloat()

        /** The key pitch distances are measured in: one key's width. */
        val pitch: Float get() = rx

        /**
         * One key per letter of [word], in order, consecutive repeats collapsed as a swipe draws
         * them; non-letters are skipped. Null when a letter has no key, or none is left.
         */
        fun keysOf(word: String): List<Key>? {
            val out = ArrayList<Key>(word.length)
            for (c in word.lowercase()) {
                if (!c.isLetter()) continue
                val key = byLetter[c] ?: return null
                if (out.lastOrNull() !== key) out.add(key)
            }
            return out.ifEmpty { null }
        }

        /** The key whose centre is nearest to (x, y), or null without keys. */
        fun nearest(x: Float, y: Float): Key? = keys.minByOrNull { hypot(it.cx - x, it.cy - y) }

        companion object {
            fun of(keys: List<Key>): Layout = Layout(keys)
        }
    }

    /** The layout of the letter boxes of a key area [width] by [height] pixels. */
    fun layout(letters: Map<Char, KeyboardLayout.KeyBox>, width: Float, height: Float): Layout {
        val scale = maxOf(width, height, 1f)
        return Layout.of(letters.map { (c, box) ->
            Key(c.lowercaseChar(), box.centerX / scale, box.centerY / scale, box.width / 2 / scale, box.height / 2 / scale)
        })
    }

    /**
     * The gesture of a key area [width] by [height] pixels resampled to [POINTS] points, or null
     * when it has no length to resample.
     */
    fun of(gesture: SwipeGesture, width: Float, height: Float, durationMs: Int): Trail? {
        val n = gesture.points
        if (n < 2 || gesture.travel <= 0f) return null
        val scale = maxOf(width, height, 1f)
        val step = gesture.travel / (POINTS - 1)
        val xs = FloatArray(POINTS)
        val ys = FloatArray(POINTS)
        var at = 1
        var walked = 0f
        for (i in 0 until POINTS) {
            val target = i * step
            // Moves to the hop that holds the target length, never past the last one.
            var hop = hypot(gesture.x(at) - gesture.x(at - 1), gesture.y(at) - gesture.y(at - 1))
            while (at < n - 1 && walked + hop < target) {
                walked += hop
                at++
                hop = hypot(gesture.x(at) - gesture.x(at - 1), gesture.y(at) - gesture.y(at - 1))
            }
            val t = if (hop <= 0f) 0f else ((target - walked) / hop).coerceIn(0f, 1f)
            xs[i] = (gesture.x(at - 1) + t * (gesture.x(at) - gesture.x(at - 1))) / scale
            ys[i] = (gesture.y(at - 1) + t * (gesture.y(at) - gesture.y(at - 1))) / scale
        }
        return Trail(xs, ys, durationMs)
    }
}
