/*
 * A Home row that shows the newest history entry's text, with a button that copies it. addTo must
 * run first, because it builds the views into lateinit fields; render and copyLatest only use
 * those fields. Both render and copyLatest read history.entries afresh and treat its first element
 * as the latest dictation. Calling render before addTo throws.
 */
package app.inmost.home

import android.app.Activity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.inmost.bubble.InmostAccessibilityService
import app.inmost.record.History
import app.inmost.ui.Palette
import app.inmost.ui.chipButton
import app.inmost.ui.px
import app.inmost.ui.row
import app.inmost.ui.textLine

// The most recent dictation on Home, with a button to copy it.
class LastTakeBlock(private val activity: Activity, private val history: History) {

    /**
     * Assigned only in addTo; reading it earlier throws.
     */
    private lateinit var root: LinearLayout
    private lateinit var words: TextView
    private lateinit var copy: Button

    fun addTo(parent: LinearLayout, palette: Palette) {
        // A tap copies whatever entry is first at tap time, not the text last rendered.
        copy = activity.chipButton(HomeRules.COPY, palette) { copyLatest() }
            .apply { contentDescription = HomeRules.COPY_SAID }
        words = activity.textLine("", 15f, palette.text, activity.px(6))
            .apply { maxLines = LINES; ellipsize = TextUtils.TruncateAt.END }
        root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(activity.px(20), 0, activity.px(20), activity.px(8))
            addView(activity.row(palette).apply {
                orientation = LinearLayout.VERTICAL
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    // A zero width with weight 1 lets the label fill the rest of the row, which
                    // pushes the copy button to the far end.
                    addView(
                        activity.textLine(HomeRules.LAST_TAKE, 13f, palette.muted),
                        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    addView(copy)
                })
                addView(words)
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        parent.addView(root)
    }

    // No dictation yet, no row at all.
    fun render(palette: Palette) {
        val entry = history.entries.firstOrNull()
        root.visibility = if (entry == null) View.GONE else View.VISIBLE
        // Cleared when there is no entry, so old text is not left behind the hidden row.
        words.text = entry?.text.orEmpty()
        words.setTextColor(palette.text)
        // Resetting the label here means a render during the Copied window shows Copy again.
        copy.text = HomeRules.COPY
    }

    private fun copyLatest() {
        // With no entry, this returns before touching the clipboard or the label.
        val entry = history.entries.firstOrNull()?.text ?: return
        InmostAccessibilityService.copyToClipboard(activity, entry)
        // The button's own label confirms the copy, then turns back.
        copy.text = HomeRules.COPIED
        // After COPIED_MS, 1.2 seconds, the label goes back to Copy.
        copy.postDelayed({ copy.text = HomeRules.COPY }, COPIED_MS)
    }

    private companion object {
        // Lines of the dictation shown before it is cut off.
        const val LINES = 4

        // How long "Copied" stays on the button.
        const val COPIED_MS = 1_200L
    }
}
