package app.inmost.keyboard

import kotlin.math.pow
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * The press ripple: a circle radiating from the touch point. Growth is a
 * cubic ease-out and the alpha fades with the remaining progress.
 */
object Ripple {
    const val OPEN_MS = 220L

    const val TAP_MS = 140L

    /** Peak stroke alpha. */
    const val MAX_ALPHA = 0.85f

    /** Ring stroke width at birth, in dp. */
    const val OPEN_STROKE_DP = 2.5f
    /**
     * strokeAt thins either width to 45% by progress 1; 2.5 dp ends at 1.125 dp.
     */
    const val TAP_STROKE_DP = 2.0f

    /** Trail ring: how far it lags behind, and how faint it is. */
    const val TRAIL_LAG = 0.22f
    /**
     * The trail's alpha is its own faded alpha times this, so it never exceeds 0.45 of MAX_ALPHA.
     */
    const val TRAIL_ALPHA = 0.45f

    /** progress is clamped to 0.0–1.0 (0 at birth, 1 at death). */
    fun progress(elapsedMs: Long, durationMs: Long): Float =
        if (durationMs <= 0) 1f else (elapsedMs.toFloat() / durationMs).coerceIn(0f, 1f)

    /** Cubic ease-out. */
    fun spread(progress: Float): Float {
        // Clamped so progress outside 0–1 can't overshoot or reverse the curve.
        val r = 1f - progress.coerceIn(0f, 1f)
        // Progress 0.5 gives r 0.5 and spread 1 − 0.125 = 0.875.
        return 1f - r * r * r
    }

    /** Current radius when [reach] is the full radius. */
    fun radiusAt(progress: Float, reach: Float): Float = reach * spread(progress)

    /** pow(t, 1.4) where t = 1 - progress. */
    fun fade(progress: Float): Float {
        val t = 1f - progress.coerceIn(0f, 1f)
        // Progress 0.5 gives 0.5^1.4 ≈ 0.38, so alphaAt ≈ 0.32.
        return t.pow(1.4f)
    }

    /** Alpha for the stroke: MAX_ALPHA scaled by the fade. */
    fun alphaAt(progress: Float): Float = MAX_ALPHA * fade(progress)

    /** Trail ring's own progress (0 at trail birth). */
    fun trailProgress(progress: Float): Float = (progress - TRAIL_LAG).coerceAtLeast(0f)

    /** Stroke width in dp at normalized progress. */
    fun strokeAt(progress: Float, startDp: Float): Float =
        startDp * (1f - progress.coerceIn(0f, 1f) * 0.55f)
}
