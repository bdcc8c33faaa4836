package app.inmost.keyboard

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.widget.TextView
import app.inmost.ui.Palette
import kotlin.math.hypot
import kotlin.math.roundToInt

// Density-independent pixels to pixels.
internal fun InmostIme.dp(value: Int): Int = (value * density).toInt()
/**
 * Unlike the Int overload, which truncates, this rounds: at density 2.625, dp(47.2f) is 123.9 →
 * 124, while dp(47) is 123.375 → 123.
 */
internal fun InmostIme.dp(value: Float): Int = (value * density).roundToInt()

// Builds the view for one key: its face, label, listeners and touch handling.
internal fun InmostIme.keyView(key: Key): TextView {
    // Keys with a glyph get a GlyphView showing the glyph for the current shift; the rest a plain KeyFace.
    val view = if (key.glyph != null) {
        // Falls back to the key's own glyph when the layout has none for this shift state.
        GlyphView(this).apply { glyph = KeyboardLayout.glyph(key, shift) ?: key.glyph!! }
    } else KeyFace(this)
    view.tag = key
    view.text = KeyboardLayout.label(key, shift)
    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, KeyboardLayout.textSize(key))
    view.gravity = Gravity.CENTER
    view.maxLines = 1
    view.ellipsize = android.text.TextUtils.TruncateAt.END
    paint(view, key)
    // Only KeyFace carries a key property; a GlyphView knows its key only through the tag.
    if (view is KeyFace) view.key = key

    view.setOnClickListener {
        onPress(key)
    }
    when (key.kind) {
        // Keys that repeat while held get their own press-and-hold handling.
        KeyKind.BACKSPACE, KeyKind.SPACE -> pressAndHold(view, key)
        KeyKind.MIC -> {
            view.setContentDescription(KeyboardLayout.MIC_DESCRIPTION)
            micKey = view
        }
        // Icon keys get spoken names for accessibility.
        KeyKind.LAYOUT -> view.setContentDescription(KeyboardLayout.KEYS_DESCRIPTION)
        KeyKind.GLOBE -> view.setContentDescription(KeyboardLayout.GLOBE_DESCRIPTION)
        // Kept so refreshShift can relabel these views in place instead of rebuilding the
        // keyboard.
        KeyKind.SHIFT, KeyKind.LETTER -> keyViews.add(view to key)
        else -> Unit
    }
    // Space and backspace get their touch handling from pressAndHold; the mic reacts only to
    // clicks.
    if (key.kind != KeyKind.MIC && key.kind != KeyKind.SPACE && key.kind != KeyKind.BACKSPACE) {
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Register the finger first: previewDown checks the finger count, which must
                    // already include this one.
                    fingers.begin(event, view, grazesSpace(event))
                    pressDown(view, key)
                    previewDown(view, key)
                    startSwipe(event)
                    startHold(key)
                }
                MotionEvent.ACTION_MOVE -> {
                    fingers.of(event)?.let { finger ->
                        previewMove(event)
                        // Past the touch slop the press turns into a drag: no hold, no accents.
                        if (!finger.moved &&
                            hypot(event.rawX - finger.downX, event.rawY - finger.downY) > slop) {
                            finger.moved = true
                            view.cancelLongPress()
                            cancelHold()
                            hideAccents(this)
                            paint(view, key)
                        }
                        if (gesture.points > 0) trackSwipe(event)
                    }
                }
                MotionEvent.ACTION_UP -> {
                    // May be null for a finger that was never registered; pressKey still gets it
                    // as is.
                    val finger = fingers.end(event)
                    previewUp()
                    cancelHold()
                    paint(view, key)
                    if (gesture.points > 0) {
                        // Returning true keeps the view's own click handling from pressing the key
                        // a second time.
                        when (endSwipe(true)) {
                            Release.WORD -> return@setOnTouchListener true
                            Release.KEY -> {
                                pressKey(key, finger)
                                return@setOnTouchListener true
                            }
                            Release.NOTHING -> return@setOnTouchListener false
                        }
                    } else if (finger == null || !finger.moved) {
                        // A tap that never left the key presses it here.
                        pressKey(key, finger)
                        return@setOnTouchListener true
                    }
                }
                // Same cleanup as a lift, but any swipe is dropped and no key is pressed.
                MotionEvent.ACTION_CANCEL -> {
                    fingers.end(event)
                    previewUp()
                    cancelHold()
                    paint(view, key)
                    if (gesture.points > 0) endSwipe(false)
                }
            }
            // Not consumed: the view's own touch handling still sees the event.
            false
        }
    }
    return view
}

// Paints a key's text color and face for its kind and the current state.
internal fun InmostIme.paint(view: TextView, key: Key) {
    // Read once so every color in one paint comes from the same look.
    val look = look
    // Shorthand with the default corner and stroke width; only the dictating mic passes its own.
    fun recolor(fill: Int, stroke: Int) = recolor(view, fill, stroke)
    when (key.kind) {
        // While dictating, the mic key shows a stop glyph in a round magenta face.
        KeyKind.MIC -> if (dictating) {
            (view as GlyphView).glyph = Glyph.STOP
            view.text = ""
            view.setTextColor(look.onAccent)
            // Half of 47.2dp as the corner gives a round face to a key that size; the corner
            // differs from dp(8), so recolor builds a fresh face both here and when switching
            // back.
            recolor(view, look.magenta, look.magenta, dp(KeyboardLayout.KEY_HEIGHT) / 2, dp(2))
        } else {
            (view as GlyphView).glyph = Glyph.MIC
            view.text = KeyboardLayout.label(key, shift)
            view.setTextColor(look.keyText)
            recolor(look.keySurface, look.stroke)
        }
        // Shift lights up cyan while on.
        KeyKind.SHIFT -> if (shift == Shift.OFF) {
            view.setTextColor(look.keyText)
            recolor(look.keySurface, look.stroke)
        } else {
            view.setTextColor(look.cyan)
            recolor(look.accentBg, look.stroke)
        }
        // An emoji key without a label is drawn empty and borderless.
        KeyKind.EMOJI -> if (key.label.isEmpty()) {
            view.text = ""; recolor(Color.TRANSPARENT, Color.TRANSPARENT)
        } else {
            // Stroke equal to fill means no ring is drawn.
            view.setTextColor(look.keyText); recolor(look.keySurface, look.keySurface)
        }
        KeyKind.ACTION -> { view.setTextColor(look.keyText); recolor(look.keySurface, look.stroke) }
        // Everything else: neutral.
        else -> { view.setTextColor(look.keyText); recolor(look.keySurface, look.stroke) }
    }
}

internal fun InmostIme.pressDown(view: TextView, key: Key) {
    val look = look
    // Pressed keys take a cyan tint; the mic keeps its face.
    if (key.kind != KeyKind.MIC) recolor(view, Palette.mix(look.keySurface, look.cyan, 0.35f), look.stroke)
    if (prefs.haptics) view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
}

// Commits a chosen accent form, dropping any swipe in progress.
internal fun InmostIme.commitAccent(form: String) {
    // Drop the swipe first so it is not committed along with the accent.
    endSwipe(false)
    accentChosen(form)
}

// A key's face: a rounded fill, with a hairline ring when the stroke differs from the fill.
fun InmostIme.keyBackground(fill: Int, stroke: Int): GradientDrawable =
    android.graphics.drawable.GradientDrawable().apply {
        cornerRadius = dp(8).toFloat()
        setColor(fill)
        if (stroke != fill) setStroke(dp(1), stroke)
    }

// Repaints the view's existing face when its corner radius matches; otherwise gives it a new depth face.
fun InmostIme.recolor(view: TextView, fill: Int, stroke: Int, corner: Int = dp(8), strokeWidth: Int = dp(1)) {
    (view.background as? GradientDrawable)
        ?.takeIf { it.cornerRadius == corner.toFloat() }
        ?.also { (it as? KeyDepthDrawable)?.theme = look }
        ?.apply {
            setColor(fill)
            // Width 0 clears a ring left by an earlier paint, since the reused drawable keeps its
            // old stroke.
            setStroke(if (stroke == fill) 0 else strokeWidth, stroke)
        }
        ?: KeyDepthDrawable(density).apply {
            theme = look
            cornerRadius = corner.toFloat()
            setColor(fill)
            if (stroke != fill) setStroke(strokeWidth, stroke)
        }.let(view::setBackground)
}

// Relabels and repaints the shift-sensitive keys, only when the shift state actually changed.
internal fun InmostIme.refreshShift() {
    val current = shift
    if (current == paintedShift) {
        if (Log.isLoggable(TAG, Log.DEBUG))
            Log.d(TAG, "shift $current unchanged: ${keyViews.size} keys left alone")
        return
    }
    // Recorded before repainting, so a second call with the same shift returns early.
    paintedShift = current
    keyViews.forEach { (view, key) ->
        view.text = KeyboardLayout.label(key, current)
        // A GlyphView shows its glyph, so that has to follow the shift too.
        if (view is GlyphView) KeyboardLayout.glyph(key, current)?.let { view.glyph = it }
        paint(view, key)
    }
    if (Log.isLoggable(TAG, Log.DEBUG))
        Log.d(TAG, "shift $current: repainted ${keyViews.size} keys")
}
