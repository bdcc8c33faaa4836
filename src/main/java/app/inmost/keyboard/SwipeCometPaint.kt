package app.inmost.keyboard

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader

import app.inmost.ui.Palette

import kotlin.math.hypot

/**
 * The comet, drawn as a ribbon: one quad per segment down the polyline,
 * half a width either side along the normal, with a round cap at every
 * sample.
 *
 * The fill fades by a gradient laid along the streak's line, from the tail
 * to the head, and a sheen band can sweep over it. Owns its Paint, Path and
 * shaders so a frame allocates nothing once the colours settle.
 */
class SwipeCometPaint(private val density: Float) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    /** Cached until the colour changes. */
    private var fade: Shader? = null

    /** The colour [fade] was built for. */
    private var fadeColor = 0

    /** Cached until the sheen colour changes. */
    private var sheenBand: Shader? = null

    private var sheenBandColor = 0

    /**
     * WINDING fills anywhere the windings don't sum to zero, so overlapping quads and caps fill as
     * one shape.
     */
    private val ribbon = Path().apply { fillType = Path.FillType.WINDING }
    private val fadeMap = Matrix()
    /**
     * The last row stays 0, 0, 1: across() writes only the first six entries.
     */
    private val fadeValues = FloatArray(9) { if (it == 8) 1f else 0f }
    private val bandMap = Matrix()
    private val bandValues = FloatArray(9) { if (it == 8) 1f else 0f }

    /**
     * [alpha] fades the fill and the gradient together; [scale] shrinks the
     * streak toward its head as it goes (SwipeComet.scale).
     */
    fun draw(canvas: Canvas, comet: SwipeComet, color: Int, alpha: Float, sheenColor: Int,
             sheen: Float, scale: Float) {
        val n = comet.points
        if (n < SwipeComet.MIN_POINTS) return
        // rewind keeps the path's storage for the next frame, which reset would not.
        ribbon.rewind()
        val along = { i: Int -> SwipeComet.along(i, n) }
        for (i in 0 until n - 1) {
            // Half widths in pixels: at the head with density 3, 13 * 3 / 2 = 19.5 px.
            val a = SwipeComet.width(along(i)) * density / 2
            val b = SwipeComet.width(along(i + 1)) * density / 2
            segment(comet, i, a, b, scale)
        }
        // Round joints and caps at every sample.
        for (i in 0 until n) {
            val radius = SwipeComet.width(along(i)) * density / 2
            ribbon.addCircle(comet.drawnX(i, scale), comet.drawnY(i, scale), radius, Path.Direction.CW)
        }
        val head = n - 1
        val headX = comet.drawnX(head, scale)
        val headY = comet.drawnY(head, scale)
        val tailX = comet.drawnX(0, scale)
        val tailY = comet.drawnY(0, scale)
        val chord = hypot(headX - tailX, headY - tailY)
        // A streak that never left the touchdown key has no line to fade
        // along: fill it flat at the head's alpha.
        if (chord < MIN_CHORD_DP * density) {
            // The Paint is shared, so a shader left from an earlier frame would override the flat
            // colour.
            paint.shader = null
            paint.color = color
            // At alpha 1 this is 0.85 * 255, about 216.
            paint.alpha = (alpha * SwipeComet.alpha(1f) * 255).toInt().coerceIn(0, 255)
            canvas.drawPath(ribbon, paint)
            return
        }
        val shader = fadeShader(color)
        // Centre 0.5 and width 1 make base 0, so the gradient's 0 lands on the tail and its 1 on
        // the head.
        fadeMap.setValues(across(fadeValues, headX, headY, tailX, tailY, chord, 0.5f, 1f))
        shader.setLocalMatrix(fadeMap)
        paint.shader = shader
        // The paint alpha scales the gradient's own stop alphas.
        paint.alpha = (alpha * 255).toInt().coerceIn(0, 255)
        canvas.drawPath(ribbon, paint)
        // A sheen outside [0, 1) means no sweep; the fill is already drawn.
        if (sheen < 0f || sheen >= 1f) return
        val band = bandShader(sheenColor)
        bandMap.setValues(across(bandValues, headX, headY, tailX, tailY, chord,
                TrailSheen.position(sheen), TrailSheen.BAND))
        band.setLocalMatrix(bandMap)
        paint.shader = band
        paint.alpha = (TrailSheen.brightness(sheen) * alpha * 255).toInt().coerceIn(0, 255)
        canvas.drawPath(ribbon, paint)
    }

    /** One quad: along the segment, [a] to either side at its start and [b] at its end. */
    private fun segment(comet: SwipeComet, index: Int, a: Float, b: Float, scale: Float) {
        val ax = comet.drawnX(index, scale)
        val ay = comet.drawnY(index, scale)
        val bx = comet.drawnX(index + 1, scale)
        val by = comet.drawnY(index + 1, scale)
        val dx = bx - ax
        val dy = by - ay
        val length = hypot(dx, dy)
        // A repeated sample has no direction to take a normal from; its cap circle still covers
        // it.
        if (length == 0f) return
        val ux = dx / length
        val uy = dy / length
        val nx = -uy
        val ny = ux
        val as1x = ax + nx * a
        val as1y = ay + ny * a
        val as2x = ax - nx * a
        val as2y = ay - ny * a
        val bs1x = bx + nx * b
        val bs1y = by + ny * b
        val bs2x = bx - nx * b
        val bs2y = by - ny * b
        ribbon.moveTo(as1x, as1y)
        // Wind every quad the same way, whichever way the segment runs.
        val cross = (bs1x - as1x) * (bs2y - as1y) - (bs1y - as1y) * (bs2x - as1x)
        // Under WINDING, a quad wound against an overlapping one would cancel to zero there and
        // leave a hole.
        if (cross >= 0f) {
            ribbon.lineTo(bs1x, bs1y)
            ribbon.lineTo(bs2x, bs2y)
            ribbon.lineTo(as2x, as2y)
        } else {
            ribbon.lineTo(as2x, as2y)
            ribbon.lineTo(bs2x, bs2y)
            ribbon.lineTo(bs1x, bs1y)
        }
        ribbon.close()
    }

    private fun fadeShader(color: Int): Shader {
        val held = fade
        // The null check matters: fadeColor starts at 0, so a colour of 0 still builds the shader
        // on first use.
        if (held != null && fadeColor == color) return held
        // The gradient runs along x from 0 to 1; the local matrix lays it on the streak.
        val shader = LinearGradient(0f, 0f, 1f, 0f,
                Palette.at(color, SwipeComet.alpha(0f)),
                Palette.at(color, SwipeComet.alpha(1f)), Shader.TileMode.CLAMP)
        fade = shader
        fadeColor = color
        return shader
    }

    private fun bandShader(sheenColor: Int): Shader {
        val held = sheenBand
        if (held != null && sheenBandColor == sheenColor) return held
        // Clear at both ends; CLAMP carries the clear ends out, so nothing outside the band is
        // touched.
        val shader = LinearGradient(0f, 0f, 1f, 0f,
                intArrayOf(Palette.at(sheenColor, 0f), sheenColor, Palette.at(sheenColor, 0f)),
                floatArrayOf(0f, 0.5f, 1f), Shader.TileMode.CLAMP)
        sheenBand = shader
        sheenBandColor = sheenColor
        return shader
    }

    /**
     * The gradient runs from the tail to the head, stretched by [width]
     * in units of the streak's length and centred at [center]: the whole
     * taper for the fill, a narrow band for the sheen.
     */
    private fun across(values: FloatArray, headX: Float, headY: Float, tailX: Float, tailY: Float,
                       chord: Float, center: Float, width: Float): FloatArray {
        val dx = headX - tailX
        val dy = headY - tailY
        values[0] = dx * width
        // This column is the unit normal, so across the streak the gradient keeps pixel scale.
        values[1] = -dy / chord
        val base = center - width / 2
        values[2] = tailX + dx * base
        values[3] = dy * width
        values[4] = dx / chord
        values[5] = tailY + dy * base
        return values
    }

    private companion object {
        /** A streak shorter than this has no line to fade along: it is still at the touchdown key. */
        const val MIN_CHORD_DP = 1f
    }
}
