/*
 * Builds and refreshes the setup card. addTo creates every view once, then render fills them from
 * the SetupSteps, the bubble-running flag and an optional FirstRunCard. HomeRules picks the start
 * step, if there is one. While a start step exists, only its title and action show, and the step
 * list, test field and model button stay hidden. Listeners on the step rows are set again on each
 * render so they read current state. addTo must run before any render, because every view is
 * lateinit.
 */
package app.inmost.home

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.inmost.bubble.BubbleControls
import app.inmost.bubble.BubbleReadiness
import app.inmost.bubble.BubbleService
import app.inmost.bubble.InmostAccessibilityService
import app.inmost.settings.SettingsLinks
import app.inmost.ui.FoldTitle
import app.inmost.ui.Palette
import app.inmost.ui.actionButton
import app.inmost.ui.card
import app.inmost.ui.collapsibleTitle
import app.inmost.ui.px
import app.inmost.ui.roundedBox
import app.inmost.ui.textLine

/**
 * The setup block: the current start step with its action, and below it the
 * expandable list of every setup step. The model-download control lives here too.
 *
 * Owned by the Activity, which calls render() and showPicker().
 */
class SetupBlock(
    private val activity: Activity,
    private val askMic: () -> Unit,
    private val onChanged: () -> Unit,
    private val downloadModel: () -> Unit,
) {

    /**
     * Holds the parts render changes later: root so the whole row can be hidden, state for the
     * status text, and action for the button.
     */
    private class Row(val root: LinearLayout, val state: TextView, val action: Button)

    private lateinit var card: LinearLayout
    private lateinit var field: EditText
    private lateinit var title: FoldTitle
    private lateinit var body: LinearLayout
    private lateinit var stepTitle: TextView
    private lateinit var stepAction: Button
    private lateinit var keyboard: Row
    private lateinit var mic: Row
    private lateinit var bubble: Row
    private lateinit var accessibility: Row
    private lateinit var quickTap: Row
    private lateinit var modelControl: Button
    private lateinit var modelNote: TextView
    /**
     * Placeholder inputs with every flag false. They are used if the title is tapped before the
     * first public render call.
     */
    private var steps = SetupSteps(false, false, BubbleReadiness.State(false, false, false))
    private var running = false
    /**
     * Null until the user taps the title. After that it holds the user's expand choice, which
     * HomeRules.setupExpanded weighs together with steps.
     */
    private var chosen: Boolean? = null
    private var firstRun: FirstRunCard? = null

    fun addTo(column: LinearLayout, palette: Palette) {
        card = activity.card(column, null, palette)
        title = activity.collapsibleTitle(card, "Set up", palette) {
            // Flips whatever is shown now, so the first tap stores the opposite of the computed
            // default rather than a fixed value.
            chosen = !HomeRules.setupExpanded(steps, chosen)
            render(palette)
        }
        stepTitle = activity.textLine("", 17f, palette.text)
        card.addView(stepTitle)
        stepAction = activity.actionButton("", palette, filled = true) {}
        stepAction.visibility = View.GONE
        card.addView(stepAction, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = activity.px(8)
        })
        body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        card.addView(body)
        // row() appends to body, so body has to exist before these calls, and the rows appear in
        // this call order.
        keyboard = row("Keyboard", palette, top = activity.px(8))
        mic = row("Microphone", palette, top = activity.px(8))
        bubble = row("Bubble", palette, top = activity.px(8))
        accessibility = row("Accessibility", palette, top = activity.px(8))
        quickTap = row("Quick Tap", palette, top = activity.px(8), beside = false)
        // Hidden when QuickTap.settings finds nothing for this package manager. render checks this
        // visibility before writing the row's state.
        if (QuickTap.settings(activity.packageManager) == null) quickTap.root.visibility = View.GONE
        quickTap.action.text = "Quick Tap settings"
        quickTap.action.setOnClickListener { QuickTap.open(activity) }

        // Added to card, not body, so it shows whenever there is no start step, whether or not the
        // list is expanded.
        field = EditText(activity).apply {
            hint = "Test dictation here"
            setHintTextColor(palette.muted)
            setTextColor(palette.text)
            textSize = 16f
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            setPadding(
                activity.px(12), activity.px(10),
                activity.px(12), activity.px(10)
            )
            background = roundedBox(palette.surface, palette.stroke, activity.px(10))
        }
        card.addView(field, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = activity.px(16)
        })

        // render disables this while the FirstRunCard reports running, so a second tap cannot
        // start another download.
        modelControl = activity.actionButton("", palette, filled = true) { downloadModel() }
        card.addView(modelControl, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
            topMargin = activity.px(16)
        })
        modelNote = activity.textLine("", 12f, palette.magenta, activity.px(6))
        card.addView(modelNote)
    }

    /**
     * Stores the inputs so the title toggle can re-render without them. Leaving firstRun at null
     * hides the model button and its note.
     */
    fun render(
        palette: Palette,
        steps: SetupSteps,
        running: Boolean,
        firstRun: FirstRunCard? = null,
    ) {
        this.steps = steps
        this.running = running
        this.firstRun = firstRun
        render(palette)
    }

    /**
     * The safe call skips the picker when getSystemService returns null.
     */
    fun showPicker() {
        activity.getSystemService(InputMethodManager::class.java)?.showInputMethodPicker()
    }

    /**
     * Example: with start step MICROPHONE, the title row, test field, step list and model button
     * are hidden, and stepTitle and stepAction show. With no start step and the list collapsed,
     * the title and field show but body stays hidden.
     */
    private fun render(palette: Palette) {
        val startStep = HomeRules.startStep(steps)
        title.row.visibility = if (startStep == null) View.VISIBLE else View.GONE
        stepTitle.visibility = if (startStep == null) View.GONE else View.VISIBLE
        stepAction.visibility = if (startStep == null) View.GONE else View.VISIBLE
        stepTitle.text = startStep?.title.orEmpty()
        stepAction.text = startStep?.action.orEmpty()
        // The listener captures this render's startStep. With no step it returns without acting.
        stepAction.setOnClickListener { startStepAction(startStep ?: return@setOnClickListener) }
        field.visibility = if (startStep == null) View.VISIBLE else View.GONE
        val expanded = HomeRules.setupExpanded(steps, chosen)
        body.visibility = if (startStep == null && expanded) View.VISIBLE else View.GONE
        title.state(HomeRules.titleSaid("Set up", expanded, "steps"), expanded)

        keyboard.state.text = HomeRules.keyboardState(steps)
        keyboard.action.text = keyboardActionLabel()
        keyboard.action.setOnClickListener { keyboardAction() }

        mic.state.text = HomeRules.micState(steps.micAllowed)
        mic.state.setTextColor(if (steps.micAllowed) palette.cyan else palette.muted)
        mic.action.text = "Allow the microphone"
        mic.action.visibility = if (steps.micAllowed) View.GONE else View.VISIBLE
        mic.action.setOnClickListener { askMicAfterDisclosure() }

        // The text depends on running and on whether the disclosure was declined. The colour
        // follows running alone.
        bubble.state.text = HomeRules.bubbleState(running, activity.hasDeclinedDisclosure())
        bubble.state.setTextColor(if (running) palette.cyan else palette.muted)
        bubble.action.text = HomeRules.bubbleControl(running)
        bubble.action.setOnClickListener { bubbleAction() }

        // Accessibility counts as granted when the readiness says so or the
        // service is already switched on.
        val readiness = steps.bubble.copy(
            accessibility = steps.bubble.accessibility ||
                InmostAccessibilityService.granted(activity),
        )
        // Only the accessibility flag changes in this copy. steps itself is untouched, so
        // bubbleAction still reads steps.bubble.ready.
        accessibility.state.text = HomeRules.accessibilityState(readiness)
        accessibility.state.setTextColor(
            if (readiness.accessibility) palette.cyan else palette.muted
        )
        // A null control hides the button entirely, rather than showing an empty label.
        val accessibilityAction = HomeRules.accessibilityControl(readiness.accessibility)
        accessibility.action.text = accessibilityAction.orEmpty()
        accessibility.action.visibility =
            if (accessibilityAction == null) View.GONE else View.VISIBLE
        accessibility.action.setOnClickListener {
            // Uses the same gate as the microphone: settings open only after the disclosure has
            // been answered, otherwise the disclosure screen opens.
            if (activity.hasAnsweredDisclosure()) SettingsLinks.openAccessibility(activity)
            else activity.startActivity(android.content.Intent(
                activity, BubbleDisclosureActivity::class.java))
        }

        if (quickTap.root.visibility == View.VISIBLE) {
            quickTap.state.text = "Opens Inmost only."
        }

        // The download control appears only when no start step covers the card. Example: with
        // running = true and note = null, the button is visible but disabled and the note is
        // hidden.
        val download = if (startStep == null) firstRun else null
        modelControl.visibility = if (download == null) View.GONE else View.VISIBLE
        modelControl.isEnabled = download?.running != true
        modelControl.text = download?.label.orEmpty()
        modelNote.visibility = if (download?.note == null) View.GONE else View.VISIBLE
        modelNote.text = download?.note.orEmpty()
    }

    /**
     * Order matters here. A keyboard that is not enabled always gets "Turn on the keyboard",
     * whatever keyboardInUse says.
     */
    private fun keyboardActionLabel(): String = when {
        !steps.keyboardEnabled -> "Turn on the keyboard"
        !steps.keyboardInUse -> "Choose Inmost"
        else -> "Switch keyboard"
    }

    private fun startStepAction(step: StartStep) {
        when (step) {
            StartStep.MICROPHONE -> askMicAfterDisclosure()
            StartStep.BUBBLE -> activity.turnOnBubble()
        }
    }

    /**
     * This matches the label: a disabled keyboard goes to system input method settings, and an
     * enabled one, in use or not, gets the picker.
     */
    private fun keyboardAction() {
        if (!steps.keyboardEnabled) {
            activity.startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS))
        } else {
            showPicker()
        }
    }

    // The microphone is asked for only once the disclosure has been answered;
    // until then the disclosure opens instead.
    private fun askMicAfterDisclosure() {
        if (activity.hasAnsweredDisclosure()) askMic()
        else activity.startActivity(Intent(activity, BubbleDisclosureActivity::class.java))
    }

    /**
     * After stopping or starting, onChanged is posted SETTLE_MS later on the card's handler, so
     * the owner re-reads state once the service has settled. The setup-screen branch posts
     * nothing.
     */
    private fun bubbleAction() {
        if (running) {
            BubbleService.stop(activity)
            card.postDelayed({ onChanged() }, BubbleControls.SETTLE_MS)
        } else if (activity.hasAnsweredDisclosure() && !steps.bubble.ready) {
            // Disclosure answered but the bubble is not ready yet: BubbleSetupActivity finishes it.
            activity.startActivity(Intent(activity, BubbleSetupActivity::class.java))
        } else {
            activity.turnOnBubble()
            card.postDelayed({ onChanged() }, BubbleControls.SETTLE_MS)
        }
    }

    /**
     * With beside true, the state sits to the right of the label with a 6dp gap. With false it
     * stacks underneath. The action button goes below and does nothing until render or addTo gives
     * it a listener. The row is appended to body.
     */
    private fun row(label: String, palette: Palette, top: Int, beside: Boolean = true): Row {
        val key = activity.textLine(label, 15f, palette.text)
        val state = activity.textLine("", 14f, palette.muted)
        val line = LinearLayout(activity).apply {
            orientation = if (beside) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(key, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
            addView(state, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                if (beside) marginStart = activity.px(6)
            })
        }
        val action = activity.actionButton("", palette, wide = false) {}
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, top, 0, 0)
            addView(line, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            addView(action, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = activity.px(6)
            })
        }
        body.addView(root)
        return Row(root, state, action)
    }
}
