/*
 * BubbleControls fills a vertical column with rows for the permissions the bubble needs, followed
 * by a show or hide button. The draw function reads readiness, then adds a numbered overlay step,
 * a numbered microphone step, an accessibility row showing On or Off, and the toggle. Every row is
 * built by row. Tapping the toggle goes through toggle, which either sends the user to a missing
 * permission or starts or stops BubbleService. Toggle then calls draw again after SETTLE_MS, so
 * each redraw starts by clearing the column.
 */
package app.inmost.bubble

import android.app.Activity
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import app.inmost.home.HomeRules
import app.inmost.settings.SettingsLinks
import app.inmost.ui.Palette
import app.inmost.ui.actionButton
import app.inmost.ui.px
import app.inmost.ui.roundedBox
import app.inmost.ui.textLine

/**
 * Draws the steps that are left to allow before the bubble can run, and the
 * button that shows or hides it.
 */
object BubbleControls {
    /** How long to wait before drawing the steps again after a toggle. */
    const val SETTLE_MS: Long = 400

    private const val OVERLAY = "Draw over other apps"
    private const val OVERLAY_REASON = "So the bubble can sit on top of another app."
    private const val OVERLAY_ACTION = "Open Inmost's page in Settings"
    private const val MICROPHONE = "Microphone"
    private const val MICROPHONE_REASON = "So Inmost can hear the sentence it types. " +
        "Audio goes to the cloud unless you choose on-device in Settings."
    private const val ACCESSIBILITY = "Accessibility"
    private const val ACCESSIBILITY_REASON = "So the words are typed into the field. " +
        "Without it they are copied."
    private const val ON = "On"
    private const val OFF = "Off"

    fun draw(
        activity: Activity,
        column: LinearLayout,
        palette: Palette,
        onMic: () -> Unit,
    ) {
        // Draw runs again from toggle on the same column, so without this clear each redraw would
        // stack a second set of rows under the old ones.
        column.removeAllViews()

        val readiness = BubbleReadiness.of(activity).let {
            // Accessibility counts as granted if either BubbleReadiness or the service's own check
            // reports it.
            it.copy(accessibility = it.accessibility || InmostAccessibilityService.granted(activity))
        }
        val next = readiness.next
        // The lambda captures the same column, palette and onMic, so each redraw started from the
        // button uses the arguments of this draw.
        val turnOn = { toggle(activity, column, palette, onMic) }

        // The overlay step always has action text, so it keeps its button and stays clickable even
        // after it shows as done.
        column.addView(
            step(activity, palette, 1, OVERLAY, OVERLAY_REASON, OVERLAY_ACTION,
                done = readiness.overlay, isNext = next == BubbleReadiness.Need.Overlay,
            ) { SettingsLinks.openOverlay(activity) },
        )
        // Once the microphone is allowed, actionText is null, so the row gets no button and no
        // click handler.
        column.addView(
            step(activity, palette, 2, MICROPHONE, MICROPHONE_REASON,
                actionText = if (readiness.microphone) null else "Allow the microphone",
                done = readiness.microphone, isNext = next == BubbleReadiness.Need.Microphone,
                onClick = onMic,
            ),
        )
        // Grant always passes false for isNext, so the accessibility row never takes the
        // highlighted colours, whatever readiness.next is.
        column.addView(
            grant(activity, palette, ACCESSIBILITY, ACCESSIBILITY_REASON,
                actionText = HomeRules.accessibilityControl(readiness.accessibility),
                done = readiness.accessibility,
            ) { SettingsLinks.openAccessibility(activity) },
        )

        val toggle = activity.actionButton(control(BubbleService.running), palette, true, onClick = turnOn)
        // GONE rather than INVISIBLE, so the hidden button takes no space in the column.
        toggle.visibility = if (readiness.ready) View.VISIBLE else View.GONE
        column.addView(toggle)
    }

    fun control(running: Boolean): String = if (running) "Hide the bubble" else "Show the bubble"

    private fun step(
        activity: Activity,
        palette: Palette,
        number: Int,
        title: String,
        reason: String,
        actionText: String?,
        done: Boolean,
        isNext: Boolean,
        onClick: () -> Unit,
    ): LinearLayout {
        val mark = if (done) "✓" else "○"
        // For a finished first step the title reads "✓   1   Draw over other apps".
        return row(activity, palette, "$mark   $number   $title", reason, actionText, done, isNext, onClick)
    }

    private fun grant(
        activity: Activity,
        palette: Palette,
        title: String,
        reason: String,
        actionText: String?,
        done: Boolean,
        onClick: () -> Unit,
    ): LinearLayout =
        row(activity, palette, "$title   ${if (done) ON else OFF}", reason, actionText, done, false, onClick)

    private fun row(
        activity: Activity,
        palette: Palette,
        title: String,
        reason: String,
        actionText: String?,
        done: Boolean,
        isNext: Boolean,
        onClick: () -> Unit,
    ): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(activity, 14), px(activity, 14), px(activity, 14), px(activity, 14))
        background = roundedBox(
            if (isNext) palette.accentBg else palette.surface,
            if (isNext) palette.cyan else palette.stroke,
            px(activity, 14),
        )
        // A done row shows its title in cyan and drops the reason line below.
        addView(activity.textLine(title, 15f, if (done) palette.cyan else palette.text))
        if (!done) addView(
            activity.textLine(reason, 13f, palette.muted, px(activity, 2)),
        )
        if (actionText != null) {
            addView(activity.actionButton(actionText, palette, isNext, onClick = onClick))
            // The button and the whole row both run onClick, and this only happens when there is
            // action text.
            setOnClickListener { onClick() }
        }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            bottomMargin = px(activity, 14)
        }
    }

    private fun toggle(activity: Activity, column: LinearLayout, palette: Palette, onMic: () -> Unit) {
        when {
            // The permissions are checked again at tap time, in order: overlay first, then
            // microphone, and only then a start or stop of the service.
            !Settings.canDrawOverlays(activity) -> SettingsLinks.openOverlay(activity)
            !BubbleReadiness.of(activity).microphone -> onMic()
            BubbleService.running -> BubbleService.stop(activity)
            else -> BubbleService.start(activity)
        }
        // The redraw is scheduled in every branch, so the marks and the button label show whatever
        // changed after a 400 ms wait.
        column.postDelayed({ draw(activity, column, palette, onMic) }, SETTLE_MS)
    }
}
