package app.inmost.keyboard

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.GradientDrawable

import app.inmost.ui.Palette

/**
 * A solid-fill key background with an optional 3-D base.
 */
class KeyDepthDrawable(private val density: Float) : GradientDrawable() {

    var theme: Palette? = null
    private val shadowPaint = Paint()
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()
    private val edge = RectF()
    private val face = RectF()
    private val box = Rect()

    /** How far the shadow hangs below the face, or 0 when this theme is flat. */
    val shadowDepth: Float get() = if (theme?.depth == true) SHADOW_DP * density else 0f
    /** How far in from the bounds the visible 3-D edge reaches, or 0 when this theme is flat. */
    val edgeDepth get() = if (theme?.depth == true) 1.75f * density else 0f
    /** Corner radius of the visible 3-D edge, or 0 when this theme is flat. */
    val edgeRadius get() = if (theme?.depth == true) cornerRadius - 0.75f * density else 0f

    override fun draw(canvas: Canvas) {
        val theme = this.theme
        // Without a theme, or with a flat one, the plain fill covers the full bounds.
        if (theme == null || !theme.depth) {
            super.draw(canvas)
            return
        }
        rect.set(bounds)
        val shadow = shadowDepth
        face.set(rect.left, rect.top, rect.right, rect.bottom - shadow)

        shadowPaint.color = theme.shadow
        // The shadow is the face shape shifted down by the shadow depth. Drawn first, it is
        // covered by the face except for its bottom strip, which is 6 px at density 3.
        canvas.save()
        canvas.translate(0f, shadow)
        canvas.drawRoundRect(face, cornerRadius, cornerRadius, shadowPaint)
        canvas.restore()

        // The fill paints the current bounds, so the bounds are shrunk to the face for this draw
        // and then put back.
        box.set(bounds)
        setBounds(face.left.toInt(), face.top.toInt(), face.right.toInt(), face.bottom.toInt())
        super.draw(canvas)
        setBounds(box)

        edge.set(face)
        edge.inset(RIM_INSET_DP * density, RIM_INSET_DP * density)
        rimPaint.style = Paint.Style.STROKE
        rimPaint.strokeWidth = RIM_WIDTH_DP * density
        rimPaint.color = theme.edgeLight
        canvas.save()
        // This is one inset stroke split at its vertical middle, light above and dark below.
        canvas.clipRect(face.left, face.top, face.right, edge.centerY())
        canvas.drawRoundRect(edge, cornerRadius, cornerRadius, rimPaint)
        canvas.restore()
        rimPaint.color = theme.edgeDark
        canvas.save()
        canvas.clipRect(face.left, edge.centerY(), face.right, face.bottom)
        canvas.drawRoundRect(edge, cornerRadius, cornerRadius, rimPaint)
        canvas.restore()
    }

    private companion object {
        const val SHADOW_DP = 2f
        const val RIM_WIDTH_DP = 1.5f
        const val RIM_INSET_DP = 1f
    }
}
