package app.inmost.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.widget.TextView

/**
 * A key's face. Letter keys paint their label themselves; other keys draw as a
 * normal TextView. A hold legend, when there is one, sits in the top-right corner.
 */
class KeyFace(context: Context) : TextView(context) {

    var legend: String? = null
        private set
    var key: Key? = null
        set(value) {
            field = value
            legend = value?.let(KeyboardLayout::holdChar)
            invalidate()
        }

    // The label is measured once per text or size change rather than on every draw.
    private var label = ""
    private var labelWidth = 0f
    private var xHeight = 0f
    /**
     * TextView's constructor calls onTextChanged and setTextSize before this class's fields are
     * initialised. At that point measured reads false, so those calls skip measureLabel, and init
     * measures once the fields exist.
     */
    private var measured = true
    private val labelInk = Rect()
    private val legendInk = Rect()
    private val legendPlace = RectF()
    private val legendPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        measureLabel()
    }

    override fun onTextChanged(text: CharSequence, start: Int, lengthBefore: Int, lengthAfter: Int) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter)
        if (measured) measureLabel()
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        if (measured) measureLabel()
    }

    private fun measureLabel() {
        label = text.toString()
        paint.getTextBounds("x", 0, 1, labelInk)
        // The top of the ink of "x" is negative above the baseline, so negating it gives the
        // x-height.
        xHeight = (-labelInk.top).toFloat()
        paint.textAlign = Paint.Align.LEFT
        labelWidth = paint.measureText(label)
    }

    override fun onDraw(canvas: Canvas) {
        if (key?.kind == KeyKind.LETTER) drawLetter(canvas) else super.onDraw(canvas)
        drawLegend(canvas)
    }

    private fun drawLetter(canvas: Canvas) {
        paint.color = currentTextColor
        val depth = (background as? KeyDepthDrawable)?.shadowDepth ?: 0f
        val face = (height - depth) / 2f
        // Nudge the baseline slightly below the centre of the face.
        val nudge = resources.displayMetrics.density * KeyboardLayout.Face.LETTER_BIAS_DP
        // This centres the x-height on the face above the shadow. Height 120, shadow 6 and xHeight
        // 30 at density 3 give a baseline of 57 + 1.05 + 15 = 73.05.
        val baseline = face + nudge + xHeight / 2f
        canvas.drawText(label, (width - labelWidth) / 2f, baseline, paint)
    }

    private fun drawLegend(canvas: Canvas) {
        if (!legendBox(legendPlace)) return
        val digits = legend ?: return
        // Offsetting by the ink bounds puts the glyphs' ink, not their origin, at the box's
        // top-left.
        canvas.drawText(digits, legendPlace.left - legendInk.left, legendPlace.top - legendInk.top, legendPaint)
    }

    /** Where the hold legend goes; false when there is none to draw. */
    internal fun legendBox(target: RectF): Boolean {
        val digits = legend ?: return false
        legendPaint.typeface = typeface
        legendPaint.color = currentTextColor
        // Setting the colour resets alpha, so alpha must come after it.
        legendPaint.alpha = 188
        // legendScale overwrites textSize and legendInk, so the final size and bounds are set
        // after it.
        legendPaint.textSize = paint.textSize * legendScale(digits)
        legendPaint.getTextBounds(digits, 0, digits.length, legendInk)
        if (legendInk.isEmpty) return false
        val density = resources.displayMetrics.density
        // Keep the legend off the 3-D rim: test its top-right corner against the
        // rounded face corner and pull it back along the radius when it reaches past it.
        val desiredRight = width - KeyboardLayout.Face.LEGEND_RIGHT_DP * density
        val desiredTop = KeyboardLayout.Face.LEGEND_TOP_DP * density
        val depth = background as? KeyDepthDrawable
        val rim = depth?.edgeDepth ?: 0f
        val face = height - (depth?.shadowDepth ?: 0f)
        val outer = depth?.edgeRadius ?: 0f
        val rimRadius = minOf(outer, minOf(width - 2f * rim, face - 2f * rim) / 2f)
        val boundaryRight = width - rim - rimRadius
        val boundaryTop = rim + rimRadius
        val clearance = KeyboardLayout.Face.LEGEND_CLEAR_DP * density
        val targetRadius = rimRadius - clearance
        val dx = desiredRight - boundaryRight
        val dy = boundaryTop - desiredTop
        val distance = kotlin.math.hypot(dx, dy)
        val right: Float
        val top: Float
        // A flat theme gives no radius, so the legend keeps its spot. Otherwise a corner farther
        // than targetRadius from the rim's corner centre is pulled onto that circle along the same
        // line.
        if (targetRadius <= 0f || distance <= targetRadius) {
            right = desiredRight
            top = desiredTop
        } else {
            right = boundaryRight + dx * targetRadius / distance
            top = boundaryTop - dy * targetRadius / distance
        }
        target.set(
            right - legendInk.width(),
            top,
            right,
            top + legendInk.height(),
        )
        return true
    }

    private fun legendScale(digits: String): Float {
        if (xHeight <= 0f) return 1f
        legendPaint.textSize = paint.textSize
        legendPaint.getTextBounds(digits, 0, digits.length, legendInk)
        val digitHeight = legendInk.height()
        // The digits' ink height becomes 0.575 of the label's x-height.
        return if (digitHeight <= 0) 1f else (xHeight * KeyboardLayout.Face.LEGEND_INK_RATIO) / digitHeight
    }
}
