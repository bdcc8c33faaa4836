package app.inmost.keyboard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.widget.TextView

import androidx.core.content.ContextCompat

import app.inmost.android.R

import kotlin.math.roundToInt

/**
 * A bar button drawn from [Glyph]. A control that carries its label shows that label alone.
 */
internal class GlyphView(context: Context) : TextView(context) {

    /** The key drawn here; assigning the same one twice changes nothing. */
    var glyph: Glyph = Glyph.SHIFT
        set(value) {
            // Skipping an equal glyph spares resetting the description and a redraw.
            if (value == field) return
            field = value
            contentDescription = description(value)
            invalidate()
        }

    // The default glyph is never assigned through the setter, so its description is set here.
    init { contentDescription = description(glyph) }

    /** The glyph's size, in dp. The stop square is drawn at its own, smaller size. */
    var glyphDp: Float = GLYPH_DP
        set(value) {
            if (value == field) return
            field = value
            invalidate()
        }

    /**
     * Holds one drawable, for the glyph last drawn; a different glyph loads a fresh one on the
     * next draw.
     */
    private var cached: Drawable? = null
    private var cachedFor: Glyph? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Any text replaces the glyph entirely, so a labelled control never draws both.
        if (text.isNotEmpty()) return
        val glyph = drawable(glyph) ?: return
        glyph.bounds = glyphBounds()
        // Tinted on every draw so the glyph follows the current text colour.
        glyph.setTint(currentTextColor)
        glyph.draw(canvas)
    }

    /** Where the glyph sits, centred in the view. */
    internal fun glyphBounds(): Rect {
        // At density 2.5, 26 dp gives 65 px, and the stop glyph's 15 dp gives 38 px (37.5 rounded
        // up).
        val px = (drawnSize(glyph) * resources.displayMetrics.density).roundToInt()
        // When the view is smaller than the glyph, left and top go negative and the glyph extends
        // past the edges.
        val left = (width - px) / 2
        val top = (height - px) / 2
        return Rect(left, top, left + px, top + px)
    }

    private fun drawable(of: Glyph): Drawable? {
        if (cachedFor == of) return cached
        // mutate so each view can hold its own tint without repainting another one.
        return ContextCompat.getDrawable(context, resource(of))?.mutate().also {
            cached = it
            cachedFor = of
        }
    }

    private fun resource(of: Glyph): Int = when (of) {
        Glyph.SHIFT -> R.drawable.ic_shift
        Glyph.CAPS -> R.drawable.ic_shift_locked
        Glyph.RETURN -> R.drawable.ic_return
        Glyph.MIC -> R.drawable.ic_mic
        Glyph.GLOBE -> R.drawable.ic_globe
        Glyph.STOP -> R.drawable.ic_stop
        Glyph.CANCEL -> R.drawable.ic_cancel
        Glyph.EMOJI_SMILEYS -> R.drawable.ic_emoji_smileys
        Glyph.EMOJI_PEOPLE -> R.drawable.ic_emoji_people
        Glyph.EMOJI_ANIMALS -> R.drawable.ic_emoji_animals
        Glyph.EMOJI_FOOD -> R.drawable.ic_emoji_food
        Glyph.EMOJI_TRAVEL -> R.drawable.ic_emoji_travel
        Glyph.EMOJI_OBJECTS -> R.drawable.ic_emoji_objects
        Glyph.EMOJI_SYMBOLS -> R.drawable.ic_emoji_symbols
    }

    /**
     * Glyphs not listed, such as the emoji categories, get an empty description.
     */
    private fun description(of: Glyph): String = when (of) {
        Glyph.SHIFT -> SHIFT
        Glyph.CAPS -> CAPS
        Glyph.RETURN -> RETURN
        Glyph.MIC -> KeyboardLayout.MIC_DESCRIPTION
        Glyph.GLOBE -> KeyboardLayout.GLOBE_DESCRIPTION
        Glyph.STOP -> STOP_DESCRIPTION
        Glyph.CANCEL -> CANCEL_DESCRIPTION
        else -> ""
    }

    /**
     * Only STOP ignores glyphDp, so changing glyphDp never resizes the stop square.
     */
    private fun drawnSize(of: Glyph): Float = when (of) {
        Glyph.STOP -> STOP_DP
        else -> glyphDp
    }

    private companion object {
        const val GLYPH_DP = 26f
        const val STOP_DP = 15f
        const val SHIFT = "Shift"
        const val CAPS = "Caps lock on"
        const val RETURN = "Enter"
    }
}
