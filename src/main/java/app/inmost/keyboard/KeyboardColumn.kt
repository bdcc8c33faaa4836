package app.inmost.keyboard

import android.content.Context
import android.graphics.Canvas
import android.util.Log
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.LinearLayout
import app.inmost.ui.Palette
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The column the keyboard's rows stand in, padded for the navigation bars so the bottom
 * row sits above them.
 *
 * It also limits the key area's height when the window is too short for it, and draws the
 * key preview over its children.
 */
internal class KeyboardColumn(
    context: Context,
    /** Read at draw time. */
    private val paletteOf: () -> Palette,
) : LinearLayout(context) {

    /** The keys' surface, whose height the fit adjusts. */
    var keyArea: KeyboardView? = null

    /** The last window height, kept so a changing window can be told from a settled one. */
    private var lastWindow = 0

    /**
     * The bottom navigation inset last applied. Comparing against it lets unchanged insets skip
     * setPadding.
     */
    private var navInset = 0

    /** The key preview, drawn once over the column's children. */
    val preview = KeyPreview()
    private val painter = PreviewPainter()

    /**
     * Drawn after the children, so the preview lies over the keys.
     */
    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        val hover = preview.shown ?: return
        val source = keyArea ?: return
        val m = resources.displayMetrics
        canvas.save()
        // The rects are keyboard-local; dispatchDraw hands us column coordinates.
        canvas.translate(source.left.toFloat(), source.top.toFloat())
        val palette = paletteOf()
        painter.draw(canvas, hover, palette, m, m.density)
        canvas.restore()
    }

    /** The navigation-bar clearance is a measured pad, applied before each measure. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Applied before super so this measure already counts the padding.
        applyInset()
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /** Pad the column for the navigation bars it measured. */
    private fun applyInset() {
        val bottom =
            rootWindowInsets?.getInsets(WindowInsets.Type.navigationBars())?.bottom ?: 0
        // This is 5.3 dp in pixels. At density 2.0, 10.6 rounds to 11, and with a 48 px bar the
        // bottom pad is 59.
        val base = (resources.displayMetrics.density * 5.3f).roundToInt()
        // setPadding asks for a new layout, so an unchanged pad returns rather than scheduling
        // another measure.
        if (bottom == navInset && paddingTop == base && paddingBottom == base + bottom) return
        navInset = bottom
        setPadding(paddingLeft, base, paddingRight, base + bottom)
        Log.i(
            TAG,
            "insets: navBottom=${bottom}px, padding bottom ${base + bottom}px",
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        super.onLayout(changed, left, top, right, bottom)

        val area = keyArea ?: return

        // Everything beside the keys is the fixed chrome the keys have to fit within, and
        // it includes the padding the navigation clearance applied.
        var chrome = paddingTop + paddingBottom
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child === area || child.visibility == GONE) continue
            // Every shown child must carry margin layout params, or this cast throws.
            val params = child.layoutParams as ViewGroup.MarginLayoutParams
            chrome += child.measuredHeight + params.topMargin + params.bottomMargin
        }
        // The room is the shorter of this column and its root view.
        val window = min(height, rootView.height)

        val previous = lastWindow
        // Recorded before the zero check, so a zero height still counts as the previous window.
        lastWindow = window
        if (window <= 0) return

        val keyRoom = KeyboardLayout.keyRoom(
            keys = area.naturalHeight,
            others = chrome,
            window = window,
            lastWindow = previous,
        )
        val target = when {
            // While the window is still changing, the current cap stays and one more pass is
            // forced. The fit applies once two passes see the same height.
            window != previous -> area.maxHeight
            keyRoom < area.naturalHeight -> keyRoom
            else -> 0
        }
        // When nothing changed, stopping here ends the layout-and-post cycle.
        if (window == previous && target == area.maxHeight) return
        area.maxHeight = target

        // This runs inside layout, so the remeasure is posted.
        post { requestLayout() }
    }

    private companion object { const val TAG = "InmostIme" }
}
