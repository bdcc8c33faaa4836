package app.inmost.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import app.inmost.keyboard.KeyboardLayout.KeyBox
import app.inmost.swipe.SwipeGesture
import app.inmost.ui.Palette
import kotlin.comparisons.maxOf
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.roundToInt

/**
 * The Inmost keyboard surface: one child view per key, laid out by
 * [KeyboardLayout]. It also draws the press/open ripple and the swipe trail.
 *
 * Touch is owned here, not by the keys. Each finger resolves to
 * exactly one key: the one [KeyboardLayout.resolvedIndex] picks for the
 * point it lands on. The chosen key is then handed the finger's own gesture
 * in its own coordinates, so to the key a press looks as if that
 * finger had landed straight on it. Which key a finger belongs to is
 * decided the first frame it lands and never again, so with two fingers
 * down each keeps its own key.
 */
@SuppressLint("ViewConstructor")
class KeyboardView(context: Context) : ViewGroup(context) {

    /** Which finger is steering which key. */
    private class Target(
        val id: Int,
        val key: Int,
        /** Offset to the key's centre for a finger that landed outside it, else zero. */
        val dx: Float,
        val dy: Float,
    ) {
        /** Where that finger was, in board coordinates. */
        var x: Float = 0f
        var y: Float = 0f
    }

    /** Key rows, top to bottom; setting them re-flattens [order] and relayouts. */
    var rows: List<List<Key>> = emptyList()
        set(value) {
            field = value
            // Flattened before relayout so order[i] matches child i and boxes[i].
            order = value.flatten()
            requestLayout()
        }

    /** Keys in index order, one per child view. */
    var order: List<Key> = emptyList()
        private set

    var theme: Palette = Palette.default

    /** Computed each measure pass; exposed for the self-test and hit-tests. */
    var boxes: List<KeyBox> = emptyList()
        private set

    init {
        addOnLayoutChangeListener { view, _, top, _, _, _, oldTop, _, _ ->
            if (top != oldTop) {
                Log.i(TAG, "keys: top ${view.y.roundToInt()}px (was ${oldTop}px)")
            }
        }
    }

    /** Row height chosen by the last measure pass. */
    var rowHeight = 0
        private set
    var keyHeight = 0
    /** The most the layout may occupy; 0 leaves it uncapped. */
    var maxHeight = 0
    var minKeyHeight = 0
    var gap = 0

    /** Requested space between rows; the measured gap may differ. */
    var rowGap = 0

    /** Height of the key area at the requested key height and row gap. */
    val naturalHeight: Int
        get() = KeyboardLayout.keyAreaHeight(rows.size, keyHeight, rowGap)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Shadows the list with its size; the list itself is this.rows.
        val rows = rows.size

        // A cap below the natural height wins; otherwise take the exact
        // height given, or the smaller of natural and offered height.
        val want = naturalHeight
        val got = MeasureSpec.getSize(heightMeasureSpec)
        // A cap of 0 or at least the natural height has no effect. For example, natural 900 with a
        // cap of 800 gives 800.
        val capped = maxHeight in 1 until want
        val height = when {
            capped -> maxHeight
            MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY -> got
            else -> minOf(want, got)
        }

        val geometry = KeyboardLayout.keyGeometry(rows, rowGap, keyHeight, minKeyHeight, height)
        rowHeight = geometry.rowHeight
        val usedGap = geometry.rowGap

        boxes = KeyboardLayout.boxes(
            this.rows,
            width.toFloat(),
            rowHeight.toFloat(),
            gap.toFloat(),
            usedGap.toFloat(),
            density * KeyboardLayout.EDGE_MARGIN,
        )
        if (boxes.isNotEmpty()) {
            Log.i(TAG, "keys: $rows rows of ${rowHeight}px, gap ${gap}px, row gap ${usedGap}px, " +
                "width ${width}px, left ${boxes.first().left.roundToInt()}px, " +
                "narrowest ${boxes.minOf { it.width }.roundToInt()}px")
        }
        for (i in 0 until childCount) {
            val box = boxes.getOrNull(i)
            // Children beyond the computed boxes are measured to 0×0 and are not laid out.
            if (box == null) {
                childAt(i).measure(
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.EXACTLY),
                )
                continue
            }
            // At least 1px, so a box that rounds to zero still gets a real size.
            childAt(i).measure(
                MeasureSpec.makeMeasureSpec(box.width.roundToInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(box.height.roundToInt().coerceAtLeast(1), MeasureSpec.EXACTLY),
            )
        }
        // The height reported is rebuilt from rows, which can differ from the height chosen above.
        // For example, 4 rows of 100px with a 10px gap give 430. No rows gives 0.
        setMeasuredDimension(width, rowHeight * rows + (rows - 1).coerceAtLeast(0) * usedGap)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        for (i in 0 until childCount) {
            val box = boxes.getOrNull(i) ?: continue
            childAt(i).layout(
                box.left.roundToInt(), box.top.roundToInt(),
                box.right.roundToInt(), box.bottom.roundToInt(),
            )
        }
        // An open ripple asked for before any boxes existed plays once, here.
        if (openRippleWaiting) {
            openRippleWaiting = false
            playOpenRipple()
        }
    }

    // ---- Layout checks ----------------------------------------------------

    /** View-pixel boxes of the key each letter would press. */
    fun letterBoxes(): Map<Char, KeyBox> =
        KeyboardLayout.letterBoxes(order, List(order.size) { i ->
            val view = getChildAt(i)
            KeyBox(view.left.toFloat(), view.top.toFloat(), view.right.toFloat(), view.bottom.toFloat())
        })

    /** Keys where the drawn child disagrees with the layout model. */
    fun boxMismatches(): Int {
        val seen = letterBoxes()
        // The model boxes are rounded the same way onLayout rounds them, so only real
        // disagreements count.
        return KeyboardLayout.letterBoxes(order, boxes).count { (char, box) ->
            seen[char] != KeyBox(
                box.left.roundToInt().toFloat(), box.top.roundToInt().toFloat(),
                box.right.roundToInt().toFloat(), box.bottom.roundToInt().toFloat(),
            )
        }
    }

    /** What is at a point, for the sampler. */
    fun letterAt(x: Float, y: Float): String? = KeyboardLayout.letterAt(order, boxes, x, y)

    // ---- Ripple -----------------------------------------------------------

    private val ripple = RipplePaint()
    private val rippleRing = RectF()
    private val rippleLast = RectF()
    private val rippleDirty = RectF()
    private var rippleAnimator: ValueAnimator? = null
    private var rippleStart = 0L
    private var rippleDuration = 0L
    private var rippleProgress = 0f

    private var openRippleWaiting = false

    /**
     * True only while a ripple is running and being drawn, not merely created.
     */
    internal fun rippleDrawing(): Boolean = rippleAnimator != null && rippleStart > 0L

    internal fun rippleBuilt(): Boolean = rippleAnimator != null

    internal fun rippleCenterX(): Float = ripple.centerX

    internal fun rippleCenterY(): Float = ripple.centerY

    internal fun rippleReach(): Float = ripple.reach

    internal fun rippleDurationMs(): Long = rippleDuration

    /**
     * The open ripple: fired once from the centre of the board, reaching
     * its farthest corner. Waits for the next layout when no boxes exist yet.
     */
    internal fun openRippleWhenLaidOut() {
        if (boxes.isEmpty()) {
            openRippleWaiting = true
        } else {
            playOpenRipple()
        }
    }

    private fun playOpenRipple() {
        val bounds = boardBounds()
        if (bounds.isEmpty) return

        val cx = bounds.centerX()
        val cy = bounds.centerY()
        // The centre lies at the middle of the box, so all four corners are equally far. For a
        // 1080×600 board, reach is hypot(540, 300) ≈ 618.
        val reach = maxOf(
            hypot(cx - bounds.left, cy - bounds.top),
            hypot(cx - bounds.right, cy - bounds.top),
            hypot(cx - bounds.left, cy - bounds.bottom),
            hypot(cx - bounds.right, cy - bounds.bottom),
        )
        play(cx, cy, reach, Ripple.OPEN_MS, Ripple.OPEN_STROKE_DP)
    }

    /**
     * A keystroke's press ripple: a small stroked ring drawn outward
     * from the key that registered it, then gone.
     */
    internal fun playTapRipple(key: Key) {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.tag !== key) continue
            // A child not yet laid out has no size, so no ripple is played.
            if (child.left == child.right || child.top == child.bottom) break

            val cx = (child.left + child.right) / 2f
            val cy = (child.top + child.bottom) / 2f
            play(
                cx, cy,
                hypot(child.width / 2f, child.height / 2f) * 1.35f,
                Ripple.TAP_MS,
                Ripple.TAP_STROKE_DP,
            )
            break
        }
    }

    /**
     * Grows a ring at ([cx], [cy]) out to [reach] over [durationMs] on a
     * linear clock, repainting only the area it covers. Skipped when
     * animations are turned off.
     */
    private fun play(cx: Float, cy: Float, reach: Float, durationMs: Long, strokeDp: Float) {
        if (!ValueAnimator.areAnimatorsEnabled()) return
        ripple.centerX = cx
        ripple.centerY = cy
        ripple.reach = reach
        ripple.startStrokeDp = strokeDp
        // Emptied so the first frame repaints only the new ring.
        rippleLast.setEmpty()
        // Cancelling fires the old animator's end listener, which resets the ripple state. The new
        // state is assigned after this so that reset cannot clear it.
        rippleAnimator?.cancel()

        val animator = ValueAnimator.ofFloat(0f, 1f)
        animator.duration = durationMs
        animator.interpolator = LinearInterpolator()
        animator.addUpdateListener {
            rippleFrame(((it.animatedValue as Float) * durationMs).toLong())
        }
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                rippleStart = 0L
                rippleProgress = 0f
                rippleAnimator = null
                // rippleRing still holds the last frame's ring, so this erases it.
                repaint(rippleRing)
            }
        })
        rippleStart = SystemClock.uptimeMillis()
        rippleDuration = durationMs
        rippleAnimator = animator
        animator.start()
    }

    /** Advances the ring and repaints both its new and its previous extent. */
    internal fun rippleFrame(elapsedMs: Long) {
        rippleProgress = Ripple.progress(elapsedMs, rippleDuration)
        // The stroke width is added so the ring's outer edge stays inside the repainted area.
        val radius = Ripple.radiusAt(rippleProgress, ripple.reach) + ripple.startStrokeDp * density
        rippleRing.set(
            ripple.centerX - radius, ripple.centerY - radius,
            ripple.centerX + radius, ripple.centerY + radius,
        )
        rippleDirty.set(rippleRing)
        // The previous ring is included so it is erased as the ring grows.
        if (!rippleLast.isEmpty) rippleDirty.union(rippleLast)
        repaint(rippleDirty)
        rippleLast.set(rippleRing)
    }

    internal fun stopRipple() {
        openRippleWaiting = false
        rippleAnimator?.cancel()
        rippleAnimator = null
        rippleStart = 0L
        rippleProgress = 0f
    }

    /** The union of all key boxes, or an empty rect before layout. */
    private fun boardBounds(): RectF {
        val first = boxes.firstOrNull() ?: return RectF()
        var left = first.left
        var top = first.top
        var right = first.right
        var bottom = first.bottom
        for (box in boxes) {
            if (box.left < left) left = box.left
            if (box.top < top) top = box.top
            if (box.right > right) right = box.right
            if (box.bottom > bottom) bottom = box.bottom
        }
        return RectF(left, top, right, bottom)
    }

    // ---- Trail ------------------------------------------------------------

    private val comet = SwipeComet()
    private val trailBounds = RectF()
    private val trailDirty = RectF()
    private var trailColor = 0
    private var trailStart = 0L
    private var trailMotion = false
    /**
     * Must be declared before cometPaint, which reads it while the view is being constructed.
     */
    private val density = resources.displayMetrics.density
    private val cometPaint = SwipeCometPaint(density)

    /** The last area handed to [invalidate]. */
    internal val lastRepaint = RectF()

    /**
     * Adds the gesture's new points to the trail and repaints only the
     * padded area they cover (plus the whole trail while the sheen runs).
     */
    fun showTrail(gesture: SwipeGesture, color: Int) {
        if (gesture.points == 0) {
            forgetTrail()
            return
        }
        trailColor = color
        val from = comet.append(gesture)
        // from is the index of the first new point; 0 means a fresh trail. The fresh trail
        // restarts the sheen clock and erases the previous trail's area.
        if (from == 0) {
            trailStart = SystemClock.uptimeMillis()
            trailMotion = ValueAnimator.areAnimatorsEnabled()
        }
        if (from == 0 && !trailBounds.isEmpty) {
            repaint(trailBounds)
            trailBounds.setEmpty()
        }
        // No new points, so nothing to repaint.
        if (from >= comet.points) return

        // One point back is included so the segment joining old and new points is covered.
        val start = (from - 1).coerceAtLeast(0)
        var minX = comet.x(start)
        var minY = comet.y(start)
        var maxX = minX
        var maxY = minY
        for (i in from.coerceAtLeast(1) until comet.points) {
            val x = comet.x(i)
            val y = comet.y(i)
            if (x < minX) minX = x else if (x > maxX) maxX = x
            if (y < minY) minY = y else if (y > maxY) maxY = y
        }
        // 13dp on each side; at density 2.625 that is ≈ 34px.
        val pad = density * 13f
        trailDirty.set(minX, minY, maxX, maxY)
        trailDirty.inset(-pad, -pad)
        if (trailBounds.isEmpty) trailBounds.set(trailDirty) else trailBounds.union(trailDirty)
        val sheen = trailSheen(SystemClock.uptimeMillis())
        // While the sheen is moving it crosses the whole trail, so the whole trail is repainted.
        if (sheen >= 0f && sheen < 1f) trailDirty.union(trailBounds)
        repaint(trailDirty)
    }

    fun fadeTrail() {
        // With nothing drawn there is nothing to fade, so the trail is dropped at once.
        if (!comet.drawing) {
            forgetTrail()
            return
        }
        comet.startFade(SystemClock.uptimeMillis())
        repaint(trailBounds)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Ripple and trail are drawn after the children, on top of the keys.
        super.dispatchDraw(canvas)
        if (rippleStart > 0L) {
            ripple.draw(canvas, theme.sheen, rippleProgress, density)
        }
        if (!comet.drawing) return

        val now = SystemClock.uptimeMillis()
        val remaining = comet.left(now)
        if (remaining <= 0f) {
            forgetTrail()
            return
        }
        if (comet.fading) {
            // In the last stretch of the fade this repaints every frame. Before that, one repaint
            // is posted for when the hold ends.
            if (remaining < 1f) {
                repaint(trailBounds)
            } else {
                postInvalidateDelayed(comet.holdLeft(now))
            }
        }
        cometPaint.draw(canvas, comet, trailColor, remaining, theme.sheen, trailSheen(now), comet.scale(now))
    }

    /** Sheen progress along the trail, or -1 when no sheen should be drawn. */
    internal fun trailSheen(now: Long): Float =
        if (trailMotion && trailStart > 0L && !comet.fading) {
            TrailSheen.progress(now - trailStart)
        } else {
            TrailSheen.OFF
        }

    private fun forgetTrail() {
        // Repaints before the bounds are cleared; the other order would leave the old trail on
        // screen.
        repaint(trailBounds)
        comet.forget()
        trailBounds.setEmpty()
        trailStart = 0L
        trailMotion = false
    }

    private fun repaint(bounds: RectF) {
        // Empty areas are skipped, so lastRepaint keeps the last non-empty one.
        if (bounds.isEmpty) return
        lastRepaint.set(bounds)
        // Right and bottom are rounded up and one pixel is added, so partly covered pixels are
        // repainted too.
        invalidate(
            bounds.left.toInt(), bounds.top.toInt(),
            ceil(bounds.right).toInt() + 1, ceil(bounds.bottom).toInt() + 1,
        )
    }

    // ---- Touch ------------------------------------------------------------

    /** Who is steering what, since the finger went down. */
    private val targets = LinkedHashMap<Int, Target>()

    /**
     * Reused for every replayed event; one element means one pointer.
     */
    @Suppress("DEPRECATION")
    private val pointer = arrayOf(MotionEvent.PointerProperties())
    @Suppress("DEPRECATION")
    private val point = arrayOf(MotionEvent.PointerCoords())

    override fun dispatchTouchEvent(event: MotionEvent): Boolean = when (event.actionMasked) {
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> press(event)
        MotionEvent.ACTION_MOVE -> drag(event)
        MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> lift(event)
        MotionEvent.ACTION_CANCEL -> cancel(event)
        else -> false
    }

    private fun press(ev: MotionEvent): Boolean {
        val i = ev.actionIndex
        val x = ev.getX(i)
        val y = ev.getY(i)
        val resolved = KeyboardLayout.resolvedIndex(boxes, x, y)
        // Pressing outside every box, or before layout, is handled as an ordinary ViewGroup touch.
        if (resolved < 0 || getChildAt(resolved) == null) {
            // The layout has not landed yet, or the model and the tree
            // disagree — fall back to the tree's own answer.
            return super.dispatchTouchEvent(ev)
        }

        val box = boxes[resolved]
        // A finger that lands outside the chosen box is shifted onto its centre, and that same
        // shift applies to every later move. A finger inside its box is not shifted.
        val target = Target(
            id = ev.getPointerId(i),
            key = resolved,
            dx = if (box.holds(x, y)) 0f else box.centerX - x,
            dy = if (box.holds(x, y)) 0f else box.centerY - y,
        )
        target.x = x
        target.y = y
        // A reused pointer id replaces its old entry.
        targets[target.id] = target
        return stream(target, ev, MotionEvent.ACTION_DOWN)
    }

    private fun drag(ev: MotionEvent): Boolean {
        var alive = false
        for (i in 0 until ev.pointerCount) {
            val target = targets[ev.getPointerId(i)] ?: continue
            target.x = ev.getX(i)
            target.y = ev.getY(i)
            // stream() goes first so that every finger is replayed. Written as `alive ||
            // stream(...)`, fingers after the first live one would be skipped.
            alive = stream(target, ev, MotionEvent.ACTION_MOVE) || alive
        }
        // ACTION_MOVE belongs to the whole gesture: once any finger is down
        // the view must keep receiving it, or every later finger is lost.
        return alive || targets.isNotEmpty()
    }

    private fun lift(ev: MotionEvent): Boolean {
        val i = ev.actionIndex
        // The finger is removed before its UP is streamed. While other fingers stay down, this
        // returns true so the gesture keeps coming here.
        val target = targets.remove(ev.getPointerId(i)) ?: return targets.isNotEmpty()
        target.x = ev.getX(i)
        target.y = ev.getY(i)
        // stream() again goes first so the UP is always delivered.
        return stream(target, ev, MotionEvent.ACTION_UP) || targets.isNotEmpty()
    }

    private fun cancel(ev: MotionEvent): Boolean {
        for (target in targets.values) stream(target, ev, MotionEvent.ACTION_CANCEL)
        targets.clear()
        // Claims the cancel even with no targets, and leaves none behind.
        return true
    }

    /**
     * Replays one finger's next step into its key, shifted into the key's
     * coordinates — every other pointer dropped — so the key's own tracker
     * sees the gesture it would have seen had the finger landed on it.
     */
    private fun stream(target: Target, ev: MotionEvent, action: Int): Boolean {
        val view = getChildAt(target.key) ?: return false
        // Screen offset of this view, taken from pointer 0, which any pointer can use.
        val rootX = ev.getRawX(0) - ev.getX(0)
        val rootY = ev.getRawY(0) - ev.getY(0)

        @Suppress("DEPRECATION")
        pointer[0].apply {
            id = target.id
            toolType = MotionEvent.TOOL_TYPE_FINGER
        }

        @Suppress("DEPRECATION")
        point[0].apply {
            x = target.x + rootX
            y = target.y + rootY
            pressure = 1f
            size = 1f
        }

        // The event is built at screen position so the key's getRawX/getRawY still read true. It
        // carries a single pointer, so the key sees plain DOWN/UP rather than
        // POINTER_DOWN/POINTER_UP.
        @Suppress("DEPRECATION")
        val translated = MotionEvent.obtain(
            ev.downTime, ev.eventTime, action, 1, pointer, point,
            ev.metaState, ev.buttonState, ev.xPrecision, ev.yPrecision,
            ev.deviceId, ev.edgeFlags, ev.source, ev.flags,
        )
        // Moves only the local coordinates: the finger lands at board point + (dx, dy) minus the
        // key's left/top. For example, board point (310, 40) with zero offset on a key at left
        // 300, top 0 gives (10, 40).
        translated.offsetLocation(target.dx - rootX - view.left, target.dy - rootY - view.top)
        val handled = view.dispatchTouchEvent(translated)
        translated.recycle()
        return handled
    }

    private fun childAt(index: Int): View = getChildAt(index)

    private companion object {
        const val TAG = "InmostIme"
    }
}
