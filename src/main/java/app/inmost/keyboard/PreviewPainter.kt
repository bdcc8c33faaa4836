/*
 * Paints a key preview bubble: a rounded rectangle filled, then outlined, with its label centred
 * inside. The paints and rect are reused across calls, so each draw resets their style, colour and
 * size.
 */
package app.inmost.keyboard

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.DisplayMetrics
import android.util.TypedValue
import app.inmost.ui.Palette

/** Draws a key preview bubble. */
class PreviewPainter {

    private val shape = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
    }
    private val rect = RectF()

    /** [line] is the outline's stroke width. */
    fun draw(canvas: Canvas, bubble: KeyPreview.Bubble, palette: Palette, metrics: DisplayMetrics, line: Float) {
        val box = bubble.box
        // Corner radius is 8 dp, scaled to pixels by display density.
        val corner = 8f * metrics.density

        rect.set(box.left, box.top, box.right, box.bottom)
        shape.style = Paint.Style.FILL
        shape.color = palette.keySurface
        canvas.drawRoundRect(rect, corner, corner, shape)
        shape.style = Paint.Style.STROKE
        shape.strokeWidth = line
        shape.color = palette.stroke
        canvas.drawRoundRect(rect, corner, corner, shape)

        if (!bubble.label.isEmpty()) {
            ink.color = palette.keyText
            // Label text is 1.5 times the bubble's size, in sp.
            ink.textSize = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, bubble.textSize * 1.5f, metrics,
            )
            // Offsetting by half of ascent plus descent centres the glyphs vertically on the box.
            canvas.drawText(
                bubble.label, box.centerX, box.centerY - (ink.ascent() + ink.descent()) / 2f, ink,
            )
        }
    }
}
