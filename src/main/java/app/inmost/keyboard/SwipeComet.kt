package app.inmost.keyboard

import app.inmost.swipe.SwipeGesture
import app.inmost.swipe.TrailStroke

/**
 * The path a swipe has travelled: sampled positions between touches, and a
 * short life once the finger leaves, so the streak has something to leave
 * behind.
 *
 * Everything here is held in plain float arrays, for the render path.
 *
 * This never smooths the points it stores.
 */
class SwipeComet {
    private var xs = FloatArray(INITIAL_POINTS)
    private var ys = FloatArray(INITIAL_POINTS)

    /** Points currently held: a draw over xs is always this long, never xs.size. */
    var points = 0
        private set

    /** 0 while the finger is down; the time it lifted once it has. */
    private var liftedAt = 0L

    /** How far the drawn stroke has got. */
    private val drawn = TrailStroke()

    /**
     * Take the points a gesture holds that aren't here yet, and remember
     * where everything now stands. Returns the first new point.
     */
    fun append(gesture: SwipeGesture): Int {
        // A count of 0 means this gesture is new, so the old streak and its lift time are dropped
        // before any point is copied.
        val seen = drawn.resume(gesture.points)
        if (seen == 0) {
            points = 0
            liftedAt = 0L
        }
        grow(gesture.points)
        for (i in seen until gesture.points) {
            xs[i] = gesture.x(i)
            ys[i] = gesture.y(i)
        }
        // Within one gesture the count never falls; only a fresh gesture or forget() resets it.
        points = maxOf(points, gesture.points)
        drawn.drew(points)
        return seen
    }

    /** The finger left. Only now does the streak start to go. */
    fun startFade(now: Long) {
        // A streak under MIN_POINTS never starts fading: liftedAt stays 0 and fading stays false.
        if (points >= MIN_POINTS) liftedAt = now
    }

    /**
     * liftedAt of 0 marks "still down", so a lift recorded at time 0 would read as never lifted.
     */
    val fading: Boolean get() = liftedAt > 0L

    val drawing: Boolean get() = points >= MIN_POINTS

    /**
     * How gone the streak is: 0 while the finger is on it, running to 1
     * after the hold and fade.
     */
    private fun gone(now: Long): Float {
        if (liftedAt <= 0L) return 0f
        // With 300 ms hold and 300 ms fade, 450 ms after the lift t is 150 and gone is 0.5; from
        // 600 ms on it is 1.
        val t = now - liftedAt - HOLD_MS
        return if (t <= 0L) 0f else (t / FADE_MS.toFloat()).coerceIn(0f, 1f)
    }

    /** 1 until the hold ends, falling to 0 over the fade. */
    fun left(now: Long): Float = 1f - gone(now)

    /** 1 until the hold ends, shrinking to 0 over the fade. */
    fun scale(now: Long): Float = 1f - gone(now)

    /**
     * What is left of the hold before the fade begins: 0 while the finger
     * is down, and 0 once the hold has passed.
     */
    fun holdLeft(now: Long): Long =
        if (liftedAt <= 0L) 0L else (liftedAt + HOLD_MS - now).coerceAtLeast(0L)

    /**
     * Where a sample sits with the streak scaled by [scale] toward its head:
     * the head keeps its place and the rest closes in on it.
     */
    fun drawnX(index: Int, scale: Float): Float = headX() + (xs[index] - headX()) * scale

    /**
     * Same as drawnX, closing in on the head's y.
     */
    fun drawnY(index: Int, scale: Float): Float = headY() + (ys[index] - headY()) * scale

    /** The most recent sample, or 0 with none held. */
    private fun headX(): Float = if (points > 0) xs[points - 1] else 0f

    private fun headY(): Float = if (points > 0) ys[points - 1] else 0f

    /**
     * The raw sample, with no scaling toward the head.
     */
    fun x(index: Int): Float = xs[index]

    fun y(index: Int): Float = ys[index]

    /** A dismissed streak starts the next one empty. */
    fun forget() {
        points = 0
        liftedAt = 0L
        drawn.reset()
    }

    /** Doubling keeps growth amortized. */
    private fun grow(count: Int) {
        // Both arrays grow together so an index means the same sample in each. From 64, a gesture
        // of 200 points doubles to 128, then 256.
        if (count <= xs.size) return
        var cap = xs.size
        while (cap < count) cap *= 2
        xs = xs.copyOf(cap)
        ys = ys.copyOf(cap)
    }

    companion object {
        /** Starting capacity of the point arrays. */
        private const val INITIAL_POINTS = 64

        /** The fewest points that make a streak. */
        const val MIN_POINTS = 2

        /** Full for a moment, then the fade. */
        const val HOLD_MS = 300L
        const val FADE_MS = 300L

        /** Faint at the touchdown point, strongest at the head. */
        const val TAIL_ALPHA = 0.10f
        const val HEAD_ALPHA = 0.85f

        /** Width at the most recent sample against at the touchdown point. */
        const val HEAD_DP = 13f
        const val TAIL_DP = 2f

        /** Width in dp at [along]. */
        fun width(along: Float): Float {
            // Along 0.5 gives 0.5 * 11 + 2 = 7.5 dp.
            val a = along.coerceIn(0f, 1f)
            return a * (HEAD_DP - TAIL_DP) + TAIL_DP
        }

        /** Alpha at [along], on the same curve as the width. */
        fun alpha(along: Float): Float {
            val a = along.coerceIn(0f, 1f)
            // Along 0.5 gives 0.5 * 0.75 + 0.10 = 0.475.
            return a * (HEAD_ALPHA - TAIL_ALPHA) + TAIL_ALPHA
        }

        /** 0 at the touchdown point, 1 at the most recent. */
        fun along(index: Int, points: Int): Float =
            if (points <= 1) 1f else index.toFloat() / (points - 1)
    }
}
