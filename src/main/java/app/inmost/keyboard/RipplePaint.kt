package app.inmost.keyboard

import android.graphics.Canvas
import android.graphics.Paint

/** Stateful ripple painter, mutated each frame. */
class RipplePaint {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }

    /** Where the circle spreads from. */
    var centerX = 0f
    var centerY = 0f

    /** Full radius of the ripple. */
    var reach = 0f

    /** Stroke width at birth, in dp. */
    var startStrokeDp = Ripple.OPEN_STROKE_DP

    /** A ring plus its fainter trail. At progress 1 nothing is drawn. */
    fun draw(canvas: Canvas, color: Int, progress: Float, density: Float) {
        // Finished ripples draw nothing, so calling draw past the end is harmless.
        if (progress >= 1f) return
        ring(canvas, color, progress, density, Ripple.alphaAt(progress), 1f)
        val trail = Ripple.trailProgress(progress)
        // trailProgress stays zero until progress passes TRAIL_LAG, so early frames show one ring.
        if (trail > 0f) {
            ring(canvas, color, trail, density, Ripple.alphaAt(trail), Ripple.TRAIL_ALPHA)
        }
    }

    private fun ring(canvas: Canvas, color: Int, progress: Float, density: Float, alpha: Float, fade: Float) {
        val radius = Ripple.radiusAt(progress, reach)
        // Zero at progress 0 or with zero reach; an empty circle is skipped.
        if (radius <= 0f) return
        paint.color = color
        // Clamped into the 0–255 alpha range.
        paint.alpha = (alpha * fade * 255f).toInt().coerceIn(0, 255)
        // strokeAt is in dp; density turns it into pixels.
        paint.strokeWidth = Ripple.strokeAt(progress, startStrokeDp) * density
        canvas.drawCircle(centerX, centerY, radius, paint)
    }
}
