package app.inmost.ui

import android.widget.LinearLayout
import android.widget.TextView

/**
 * The title row of a fold, with a triangle that shows whether the fold is open.
 */
class FoldTitle internal constructor(
    internal val row: LinearLayout,
    private val arrow: TextView,
) {
    /**
     * The disclosure state, painted. An open fold gets bottom padding under its title.
     */
    fun state(said: String, expanded: Boolean) {
        arrow.text = if (expanded) "▾" else "▸"
        row.disclosure(said, expanded)
        // Only the bottom padding changes, and closing sets it to 0 rather than restoring an
        // earlier value.
        row.setPadding(row.paddingLeft, row.paddingTop, row.paddingRight,
            if (expanded) row.px(16) else 0)
    }
}
