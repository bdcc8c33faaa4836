package app.inmost.settings

import android.widget.LinearLayout
import app.inmost.bubble.BubbleReadiness
import app.inmost.dictation.TakeTiming
import app.inmost.dictation.TakeTimings
import app.inmost.engines.LocalSpeech
import app.inmost.engines.Models
import app.inmost.keyboard.Keyboards
import app.inmost.ui.addRow
import app.inmost.ui.row

/** What the phone says about the things dictation rests on, read once per draw. */
internal data class TroubleshootingFacts(
    val microphone: Boolean,
    val overlay: Boolean,
    val accessibility: Boolean,
    val keyboardEnabled: Boolean,
    /** The keyboard in force as the phone names it; null when it will not say. */
    val keyboardInForce: String?,
    val cloudOn: Boolean,
    /** The on-device model that answers when the cloud is off. */
    val engine: String,
    val engineOnPhone: Boolean,
    /** The last take's stage timings; null when none was kept. */
    val lastTake: TakeTiming?,
)

internal fun readTroubleshootingFacts(activity: SettingsActivity): TroubleshootingFacts {
    val device = Models.deviceOf(activity.prefs, activity.store)
    val grants = BubbleReadiness.of(activity)
    return TroubleshootingFacts(
        microphone = grants.microphone,
        overlay = grants.overlay,
        accessibility = grants.accessibility,
        keyboardEnabled = Keyboards.enabled(activity, activity.packageName),
        keyboardInForce = Keyboards.current(activity),
        cloudOn = activity.cloud.allowsRequest(),
        engine = device.name,
        engineOnPhone = LocalSpeech.weightsOnPhone(activity, device, activity.store),
        lastTake = TakeTimings.last(activity),
    )
}

/** One check: its group, what it looks at, and what it found. */
internal data class TroubleshootingCheck(
    val group: TroubleshootingGroup,
    val name: String,
    val outcome: TroubleshootingOutcome,
)

/** The checks [facts] answer, in group order. */
internal fun troubleshootingChecks(facts: TroubleshootingFacts, packageName: String): List<TroubleshootingCheck> {
    fun pass(on: Boolean, yes: String, no: String) =
        if (on) TroubleshootingOutcome.Pass(yes) else TroubleshootingOutcome.Fail(no)
    val inForce = facts.keyboardInForce
    val take = facts.lastTake
    return listOf(
        TroubleshootingCheck(TroubleshootingGroup.Grants, "Microphone",
            pass(facts.microphone, "Allowed.", "Not allowed: nothing can be heard.")),
        TroubleshootingCheck(TroubleshootingGroup.Grants, "Draw over other apps",
            pass(facts.overlay, "Allowed.", "Not allowed: the bubble cannot show.")),
        TroubleshootingCheck(TroubleshootingGroup.Grants, "Accessibility",
            pass(facts.accessibility, "Connected.", "Not connected: words are copied instead of typed.")),
        TroubleshootingCheck(TroubleshootingGroup.Keyboard, "Inmost keyboard",
            pass(facts.keyboardEnabled, "Enabled.", "Not enabled in the phone's keyboard list.")),
        TroubleshootingCheck(TroubleshootingGroup.Keyboard, "In use",
            if (inForce == null) TroubleshootingOutcome.Unreadable("The phone will not say.")
            else pass(Keyboards.ours(inForce, packageName), "Inmost.", "Another keyboard: $inForce")),
        TroubleshootingCheck(TroubleshootingGroup.Engine, "Speech model",
            if (facts.cloudOn) TroubleshootingOutcome.Pass("Cloud dictation.")
            else pass(facts.engineOnPhone, "${facts.engine} is on this phone.", "${facts.engine} has no files on this phone.")),
        TroubleshootingCheck(TroubleshootingGroup.LastTake, "Timings",
            if (take == null) TroubleshootingOutcome.Unreadable("No take has been timed yet.")
            else TroubleshootingOutcome.Pass(
                take.stages.entries.joinToString(" · ") { "${it.key.title} ${it.value} ms" }.ifEmpty { "No stage ran." },
            )),
    )
}

/** Every check under its group's heading, each with what it found. */
internal fun SettingsActivity.troubleshootingCard(column: LinearLayout) {
    val card = card(column, SettingsCard.Troubleshooting.title)
    val checks = troubleshootingChecks(troubleshootingFacts(), packageName)
    for (group in TroubleshootingGroup.entries) {
        card.addView(subheading(group.title))
        for (check in checks.filter { it.group == group }) {
            val (sign, color) = when (check.outcome) {
                is TroubleshootingOutcome.Pass -> "✓" to look.cyan
                is TroubleshootingOutcome.Fail -> "✗" to look.magenta
                is TroubleshootingOutcome.Unreadable -> "?" to look.muted
            }
            val top = LinearLayout(this).apply {
                addView(name(check.name), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(mark(sign).apply { setTextColor(color) })
            }
            val line = row(look).apply {
                addView(top)
                addView(note(check.outcome.detail, color = color))
            }
            addRow(this, card, line)
        }
    }
}
