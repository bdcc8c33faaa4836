package app.inmost.bubble

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import app.inmost.android.R
import app.inmost.ui.Palette
import kotlin.math.abs
import kotlin.math.min

/**
 * The bubble, drawn as a pill. Most states show the tinted mark; while listening it shows amplitude
 * bars between a cancel X on the leading end and a finish check on the trailing end. Colours come
 * from the [look] palette.
 */
class BubblePill(context: Context) : Drawable() {

    /** The face this bubble is presenting. Setting it repaints. */
    var state: BubbleState = BubbleState.READY
        set(value) {
            field = value
            invalidateSelf()
        }

    /** Live amplitude, 0..1. Drawn only in [BubbleState.LISTENING]. */
    var level: Float = 0f
        set(value) {
            // Clamped so bars never outgrow BAR_MAX; barHeight clamps again for callers that
            // bypass this property.
            field = value.coerceIn(0f, 1f)
            invalidateSelf()
        }

    /** The palette to draw against. Setting it repaints. */
    var look: Palette = Palette.default
        set(value) {
            field = value
            invalidateSelf()
        }

    /** Lazy, and fed by [inkOf]. */
    private val markImage: Bitmap? by lazy { inkOf(context) }

    /**
     * Shared by the pill background and, while listening, the bars; each draw sets its colour
     * before use.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }

    /** Filtered, because the mark is drawn scaled. */
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }

    /** Round caps and joins for the X and check strokes. */
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Shapes kept as fields and reset during draw rather than allocated there.
     */
    private val scratch = RectF()
    private val bar = RectF()
    private val markRect = RectF()
    private val middle = RectF()
    private val check = Path()

    /** Half the stroke, which every inset below builds on. */
    private val half get() = stroke.strokeWidth / 2f

    /**
     * A glyph's centre, ink half-extents and touch half-side, relative to the pill's left and top.
     * The touch square is larger than the ink box, so a press can be held without inking.
     */
    class Control(
        val cx: Float,
        val cy: Float,
        val inkHalfWidth: Float,
        val inkHalfHeight: Float,
        val touch: Float,
    ) {
        /** Whether [x],[y] lies on the drawn glyph — what a press *looks* like it hit. */
        fun inks(x: Float, y: Float): Boolean =
            abs(x - cx) <= inkHalfWidth && abs(y - cy) <= inkHalfHeight

        /** Whether [x],[y] lies in the tappable square lent to the key. */
        fun holds(x: Float, y: Float): Boolean =
            abs(x - cx) <= touch && abs(y - cy) <= touch
    }

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val extent = min(bounds.width(), bounds.height()).toFloat()
        // Stroke is 4% of the shorter side, never below 1 px: a 132×48 pill gets 48 × 0.04 = 1.92.
        stroke.strokeWidth = (extent * STROKE).coerceAtLeast(1f)
    }

    override fun draw(canvas: Canvas) {
        val width = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        // Empty bounds draw nothing.
        if (width <= 0f || height <= 0f) return

        val face = faceOf(state, look)

        scratch.set(bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat())
        // A radius of half the height makes each end a full semicircle.
        val cap = height / 2f

        fill.color = face.fill
        canvas.drawRoundRect(scratch, cap, cap, fill)

        // Inset by half the stroke so its outer edge lands on the bounds; the radius shrinks by
        // the same amount to stay concentric with the fill.
        scratch.inset(half, half)
        stroke.color = face.stroke
        canvas.drawRoundRect(scratch, cap - half, cap - half, stroke)
        // Restored so content is laid out against the full bounds.
        scratch.inset(-half, -half)

        when (face.content) {
            Content.MARK -> drawMark(canvas, scratch, face.ink)
            Content.BARS -> {
                // The bars keep clear of the two end squares, where the controls sit.
                // Each end gives up a height-sized square, matching the controls' touch squares: a
                // 132×48 pill leaves the bars a middle 36 wide.
                val inset = scratch.height()
                middle.set(scratch.left + inset, scratch.top, scratch.right - inset, scratch.bottom)
                drawControls(canvas, scratch, face.ink)
                drawBars(canvas, middle, face.ink, span = BAR_SPAN_LIVE)
            }
        }
    }

    /**
     * The mark, tinted and kept to its aspect ratio, fitted within [MARK_WIDTH] of the area's width
     * and [MARK_HEIGHT] of its height.
     */
    private fun drawMark(canvas: Canvas, into: RectF, tint: Int) {
        val image = markImage ?: return
        val width = image.width.toFloat()
        val height = image.height.toFloat()
        // This is the mark's height: the smaller of what the width share allows (through the
        // aspect ratio) and the height share. A 100×50 image in 132×48 gets min(30.36, 24.96) =
        // 24.96 tall, 49.92 wide.
        val drawn = min(into.width() * MARK_WIDTH * height / width, into.height() * MARK_HEIGHT)
        val wanted = width * drawn / height
        val cx = (into.left + into.right) / 2f
        val cy = (into.top + into.bottom) / 2f
        markRect.set(cx - wanted / 2f, cy - drawn / 2f, cx + wanted / 2f, cy + drawn / 2f)
        // SRC_IN keeps the image's alpha and replaces its colour with the tint.
        markPaint.colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(image, null, markRect, markPaint)
    }

    /** Five bars, taller toward the middle, a touch of floor so silence still reads as alive. */
    private fun drawBars(canvas: Canvas, into: RectF, tint: Int, span: Float) {
        fill.color = tint
        val count = BAR_PROFILE.size
        val gap = BAR_GAP
        // n bars plus n−1 gaps of BAR_GAP bar widths fill the span: 5 + 4 × 0.75 = 8 bar widths,
        // so a 36-wide area at 0.9 gives bars 4.05 wide.
        val width = into.width() * span / (count + (count - 1) * gap)
        val step = width * (1f + gap)
        // Starting half the span left of centre keeps the group centred.
        var x = (into.left + into.right) / 2f - into.width() * span / 2f
        val mid = (into.top + into.bottom) / 2f
        for (i in 0 until count) {
            val h = barHeight(level, i, into.height())
            bar.set(x, mid - h / 2f, x + width, mid + h / 2f)
            // A half-width radius turns each bar into a capsule.
            val r = width / 2f
            canvas.drawRoundRect(bar, r, r, fill)
            x += step
        }
    }

    /** The cancel X on the leading end and the finish check on the trailing end. */
    private fun drawControls(canvas: Canvas, into: RectF, tint: Int) {
        val controls = controls(into.width(), into.height())
        glyph.color = tint
        glyph.strokeWidth = controls.stroke

        // Inset by half the stroke so the drawn ink stays within the control's ink box.
        val arm = controls.cancel.inkHalfWidth - controls.stroke / 2f
        // These reduce to arm = height × GLYPH_ARM and below = arm × CHECK_RISE: 7.68 and 6.144 on
        // a 48-high pill.
        val below = controls.finish.inkHalfHeight - controls.stroke / 2f
        val y = into.top + controls.cancel.cy
        val leftX = into.left + controls.cancel.cx
        val rightX = into.left + controls.finish.cx
        canvas.drawLine(leftX - arm, y - arm, leftX + arm, y + arm, glyph)
        canvas.drawLine(leftX - arm, y + arm, leftX + arm, y - arm, glyph)

        // The path is a reused field, so it is cleared first.
        check.reset()
        // From the left tip down to the low point, then up to a right tip as far above the centre
        // as the low point is below it.
        check.moveTo(rightX - arm, y)
        check.lineTo(rightX - below, y + below)
        check.lineTo(rightX + arm, y - below)
        canvas.drawPath(check, glyph)
    }

    override fun setAlpha(alpha: Int) {
        fill.alpha = alpha
        stroke.alpha = alpha
        markPaint.alpha = alpha
        glyph.alpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        fill.colorFilter = colorFilter
        stroke.colorFilter = colorFilter
        markPaint.colorFilter = colorFilter
        glyph.colorFilter = colorFilter
        invalidateSelf()
    }

    /**
     * Translucent because the rounded ends leave the corners of the bounds unpainted.
     */
    @Deprecated("Deprecated in the Android SDK")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT

    /** What a face presents and on what ground. */
    data class Face(val fill: Int, val stroke: Int, val content: Content, val ink: Int)

    enum class Content { MARK, BARS }

    companion object {
        /** Stroke as a share of the bubble's shorter side. */
        const val STROKE = 0.04f

        /** The live bubble's size. */
        const val LIVE_WIDTH = 132
        const val LIVE_HEIGHT = 48

        /** Share of the width and of the height the mark may take. */
        const val MARK_WIDTH = 0.46f
        const val MARK_HEIGHT = 0.52f

        /**
         * Bars span [BAR_SPAN_LIVE] of their area's width with gaps of [BAR_GAP] bar widths; the
         * tallest reaches [BAR_MAX] of its height, and [BAR_FLOOR] is the share shown at silence.
         */
        const val BAR_SPAN_LIVE = 0.9f
        const val BAR_GAP = 0.75f
        const val BAR_MAX = 0.52f
        const val BAR_FLOOR = 0.3f

        /** Glyph arm length and stroke weight as shares of the height. */
        const val GLYPH_ARM = 0.16f
        const val GLYPH_STROKE = 0.07f

        /** How far the check's shoulder sits above the baseline, as a share of the arm. */
        const val CHECK_RISE = 0.8f

        val BAR_PROFILE = floatArrayOf(0.42f, 0.78f, 1.00f, 0.62f, 0.34f)

        /** Alpha above which a pixel of the icon counts as ink. */
        private const val INK_ALPHA = 16

        /**
         * Shared by every instance once a crop is found; a null result is not stored, so a later
         * call looks again.
         */
        private var ink: Bitmap? = null

        /**
         * The monochrome launcher icon cropped to its inked pixels, cached once found. Null unless
         * the icon is a bitmap with some ink in it.
         */
        private fun inkOf(context: Context): Bitmap? {
            ink?.let { return it }
            val source = ContextCompat.getDrawable(context, R.drawable.ic_launcher_monochrome)
                    as? BitmapDrawable ?: return null
            val image = source.bitmap ?: return null
            val w = image.width
            val h = image.height
            if (w <= 0 || h <= 0) return null
            val pixels = IntArray(w * h).also { image.getPixels(it, 0, w, 0, 0, w, h) }
            var left = w
            var right = -1
            var top = h
            var bottom = -1
            for (y in 0 until h) {
                val row = y * w
                for (x in 0 until w) {
                    // ushr 24 takes the alpha byte of the ARGB pixel.
                    if (pixels[row + x] ushr 24 > INK_ALPHA) {
                        if (x < left) left = x
                        if (x > right) right = x
                        if (y < top) top = y
                        if (y > bottom) bottom = y
                    }
                }
            }
            // No pixel passed the threshold, so the bounds never moved.
            if (right < left || bottom < top) return null
            // Bounds are inclusive, hence +1: ink in columns 10..29 gives a width of 20.
            return Bitmap.createBitmap(image, left, top, right - left + 1, bottom - top + 1)
                .also { ink = it }
        }

        fun barHeight(level: Float, index: Int, height: Float): Float {
            // Energy runs from 0.30 at silence to 1.0 at full level, so bars never vanish. At
            // height 48 the middle bar spans 48 × 0.52 × 0.30 = 7.49 up to 24.96. index must lie
            // within BAR_PROFILE.
            val energy = BAR_FLOOR + level.coerceIn(0f, 1f) * 0.70f
            return height * BAR_MAX * energy * BAR_PROFILE[index]
        }

        /** The X leads (cancel) and the check trails (finish). Values are relative to the bounds. */
        fun controls(width: Float, height: Float): Controls {
            val arm = height * GLYPH_ARM
            val stroke = height * GLYPH_STROKE
            val square = height / 2f
            // Each glyph is centred in its end's height-sized square and may be touched to the
            // square's edges; ink reaches the arm plus half a stroke. At 132×48: centres at 24 and
            // 108, ink half 9.36, touch 24.
            val x = Control(square, square, arm + stroke / 2f, arm + stroke / 2f, square)
            // The check's ink half-height uses only CHECK_RISE of the arm, 7.824 at height 48.
            val check = Control(
                width - square,
                square,
                arm + stroke / 2f,
                arm * CHECK_RISE + stroke / 2f,
                square,
            )
            return Controls(x, check, stroke)
        }

        /** Which colours and content present each state. */
        fun faceOf(state: BubbleState, look: Palette): Face = when (state) {
            // The when covers every state, so a new state must be given a face here. TRANSCRIBING
            // and COPIED share one face.
            BubbleState.READY -> Face(look.ink, look.stroke, Content.MARK, look.cyan)
            BubbleState.LISTENING -> Face(look.recordingBg, look.magenta, Content.BARS, look.magenta)
            BubbleState.TRANSCRIBING -> Face(look.ink, look.stroke, Content.MARK, look.muted)
            BubbleState.INSERTED -> Face(look.accentBg, look.cyan, Content.MARK, look.cyan)
            BubbleState.COPIED -> Face(look.ink, look.stroke, Content.MARK, look.muted)
        }
    }

    /** The pill's two controls, [cancel] (the X) and [finish] (the check), and the glyph stroke width. */
    class Controls(val cancel: Control, val finish: Control, val stroke: Float)
}
