package app.inmost.update

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import app.inmost.ui.Palette
import app.inmost.ui.actionButton
import app.inmost.ui.addRow
import app.inmost.ui.px
import app.inmost.ui.row
import app.inmost.ui.textLine

/** The one update affordance: a line plus one button. Visible only when a published build is
 *  newer than the installed one. It knows the build and the phase, and decides no routing. */
class UpdateRow(
    private val activity: Activity,
    private val palette: Palette,
    private val onUpdate: (PublishedBuild) -> Unit,
) {
    private val title: TextView = activity.textLine("", 15f, palette.text)

    private val button: Button = actionButton(activity, "Update", palette, true, false) { tap() }

    private val row =
        activity.row(palette).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = activity.px(48)
            addView(
                title,
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(
                button,
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply { marginStart = activity.px(8) },
            )
            // Hidden until show finds a newer build.
            visibility = View.GONE
        }

    private var shown: PublishedBuild? = null
    /**
     * The phase belongs to the build in shown.
     */
    private var phase = UpdatePhase.AVAILABLE

    /** The row, ready to place. */
    fun addTo(column: LinearLayout) {
        app.inmost.ui.addRow(activity, column, row)
    }

    /** Renders [build] against [installed]. [busy] tells whether a download is in flight; without
     *  one, a DOWNLOADING phase falls back to AVAILABLE. */
    fun show(
        build: PublishedBuild?,
        installed: Int,
        busy: Boolean = false,
    ) {
        // Hiding keeps shown and phase, so the same build shown again resumes its phase.
        if (!UpdateRowRules.visible(build, installed)) {
            row.visibility = View.GONE
            return
        }
        // A different build starts over at AVAILABLE, dropping any FAILED or DOWNLOADING left from
        // the previous one.
        if (build != shown) {
            shown = build
            phase = UpdatePhase.AVAILABLE
        }
        // A DOWNLOADING left with nothing in flight would hide the button for good. FAILED is
        // kept.
        if (!busy && phase == UpdatePhase.DOWNLOADING) phase = UpdatePhase.AVAILABLE
        row.visibility = View.VISIBLE
        render()
    }

    /** The download has started: show it, stop being tappable. */
    fun downloading() {
        phase = UpdatePhase.DOWNLOADING
        render()
    }

    /** The download failed: say so, and offer to try again. */
    fun failed() {
        phase = UpdatePhase.FAILED
        render()
    }

    private fun render() {
        // Before any show there is nothing to render, though downloading and failed still set the
        // phase.
        val build = shown ?: return
        title.text =
            when (phase) {
                UpdatePhase.DOWNLOADING -> UpdateRowRules.DOWNLOADING.format(build.version)
                UpdatePhase.FAILED -> UpdateRowRules.FAILED
                UpdatePhase.AVAILABLE -> UpdateRowRules.AVAILABLE.format(build.version)
            }
        // Spoken text follows the title.
        row.contentDescription = title.text
        button.text = if (phase == UpdatePhase.FAILED) UpdateRowRules.RETRY else UpdateRowRules.UPDATE
        button.visibility = if (phase == UpdatePhase.DOWNLOADING) View.GONE else View.VISIBLE
    }

    private fun tap() {
        val build = shown ?: return
        // The button is hidden while downloading, and this also drops any tap in that phase.
        if (phase == UpdatePhase.DOWNLOADING) return
        onUpdate(build)
    }
}
