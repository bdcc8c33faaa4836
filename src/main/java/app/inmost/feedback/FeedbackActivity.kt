package app.inmost.feedback

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import app.inmost.accounts.Accounts
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.ui.Palette
import app.inmost.ui.actionButton
import app.inmost.ui.addRow
import app.inmost.ui.card
import app.inmost.ui.field
import app.inmost.ui.trail
import app.inmost.ui.paintWindow
import app.inmost.ui.px
import app.inmost.ui.row
import app.inmost.ui.screenColumn
import app.inmost.ui.switchRow
import app.inmost.ui.textLine

/** Form for writing and sending a feedback report. */
class FeedbackActivity : ComponentActivity() {

    /** The report being edited, taken from [reportProvider] in [onCreate]. */
    private lateinit var model: FeedbackSend

    /**
     * Built on first use, which happens in onCreate, when the application context is available.
     */
    private val prefs: AppPrefs by lazy {
        AppPrefs(SharedPrefsStore(applicationContext))
    }

    /** True while the account is being fetched; sending stays disabled until then. */
    private var refreshing = false

    /**
     * A getter: it is read from prefs on each use rather than kept.
     */
    private val look get() = prefs.palette

    /**
     * The provider is called again on each use.
     */
    private val accounts get() = accountsProvider(this)

    private lateinit var scroll: ScrollView

    private var messageField: EditText? = null

    /** The line showing the sender's address. */
    private var fromLine: TextView? = null

    /** The preview text, present only while the preview is open. */
    private var previewBody: TextView? = null

    /** The card explaining the last failed send, if any. */
    private var failedCard: View? = null

    /** The preview is shut by default. */
    private var previewOpen = false

    private var shownPalette = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Draw behind the system bars; their insets are applied as padding below.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        paintWindow(look)

        // Recorded so that onResume can tell when the palette has changed.
        shownPalette = look.id
        model = reportProvider(this)
        // Each new form starts from a fresh report, whatever the provider returned before; a form
        // recreated, as on rotation, keeps the report it had.
        if (savedInstanceState == null) model.reset()
        seedAccount()
        // The device-details choice is remembered across reports.
        model.edit { it.copy(includeDevice = prefs.sendDeviceDetails) }

        // Only a signed-in user whose account is not loaded yet needs a refresh.
        refreshing = accounts.signedIn && accounts.account == null
        // Registered so that a send started from an earlier instance finishes by rendering on this
        // one.
        onScreen = this

        scroll = ScrollView(this).apply {
            clipToPadding = true
            setBackgroundColor(look.ink)
            // The keyboard insets are included, so the form is padded above the keyboard and the
            // field stays visible. The insets are returned unconsumed.
            ViewCompat.setOnApplyWindowInsetsListener(this) { v, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or
                        WindowInsetsCompat.Type.ime()
                )
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }
        setContentView(scroll)
        render()

        // The account refresh runs off the main thread.
        if (refreshing) {
            Thread {
                accounts.refresh()
                // With no account after the refresh, the sender is empty.
                val address = accounts.account?.address.orEmpty()
                runOnUiThread {
                    // Cleared on the main thread before render, so the rebuilt button comes back
                    // enabled.
                    refreshing = false
                    seed(address)
                    render()
                }
            }.start()
        }
    }

    /** Picks up palette and account changes made while this was in the background. */
    override fun onResume() {
        super.onResume()
        // Nothing to update if onCreate has not built the view.
        if (!::scroll.isInitialized) return

        // A full render happens only on a palette change. The sender is refreshed on every resume.
        if (shownPalette != look.id) {
            shownPalette = look.id
            render()
        }
        seedAccount()
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so a form being destroyed does not wipe out a
        // newer form that has already registered itself.
        if (onScreen === this) onScreen = null
        super.onDestroy()
    }

    private fun seedAccount() {
        seed(accounts.account?.address.orEmpty())
    }

    private fun seed(address: String) {
        model.edit { it.copy(email = address) }
        // Null before the form is built and in the Sent state; then only the draft's email
        // changes.
        fromLine?.run {
            text = FeedbackCopy.from(address)
            visibility = View.VISIBLE
        }
    }

    private fun render() {
        // Repainted here too, because the palette may have changed.
        val look = this.look
        scroll.setBackgroundColor(look.ink)
        paintWindow(look)
        // The views from the previous render are dropped with it. Listeners and the account
        // refresh write through these fields, so they must not point at views that are no longer
        // shown.
        previewBody = null
        failedCard = null
        fromLine = null

        val content = screenColumn()
        trail(content, look, "Home", "Send a report") { finish() }

        when (val s = model.state) {
            FeedbackSend.State.Sent -> sentCard(content, look)

            else -> {
                // Kept so that typing can hide it again without a render.
                if (s is FeedbackSend.State.Failed) failedCard = failureCard(content, look, s)
                kindCard(content, look)
                wordsCard(content, look)
                attachmentCard(content, look)
                reviewCard(content, look)
                // Only the label changes while sending. The button itself is disabled by
                // pressable.
                val label = if (s == FeedbackSend.State.Sending) "Sending" else "Send"
                content.addView(pressable(actionButton(label, look, true, false) { submit() }))
            }
        }

        scroll.removeAllViews()
        scroll.addView(content)
    }

    /** One row per kind; the picked one is marked. */
    private fun kindCard(content: LinearLayout, look: Palette) {
        val card = card(content, "What kind", look)
        // One row per entry, in declaration order.
        for (kind in FeedbackKind.entries) {
            val picked = model.draft.kind == kind
            addRow(
                card,
                row(look, accent = picked).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    isClickable = true
                    isFocusable = true
                    addView(
                        this@FeedbackActivity.textLine(kind.label, 15f, if (picked) look.cyan else look.text),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                    )
                    if (picked) addView(this@FeedbackActivity.textLine("\u2713", 15f, look.cyan))
                    setOnClickListener {
                        // The field is rebuilt from the draft on render, so unsaved typing has to
                        // be copied in first or it would be lost.
                        capture()
                        model.edit { it.copy(kind = kind) }
                        render()
                    }
                },
            )
        }
    }

    /** The message field and the sender line under it. */
    private fun wordsCard(content: LinearLayout, look: Palette) {
        val card = card(content, null, look)
        val words = field(
            look,
            hint = "What happened?",
            text = model.draft.message,
            type = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE,
            lines = FIELD_LINES,
        ).also {
            // Not editable while a send is in flight.
            it.isEnabled = !model.isSending
        }
        addRow(card, words)
        // Added after the field is built with its text, so the starting text does not fire the
        // watcher.
        watchForPreview(words)
        messageField = words

        val from = textLine("", 13f, look.muted, top = px(6))
        card.addView(from)
        // Trimmed so that stray spaces in the address are not shown.
        from.text = FeedbackCopy.from(model.draft.email.trim())
        fromLine = from
    }

    /** Keeps the draft and the open preview in step with what is typed. */
    private fun watchForPreview(field: EditText) {
        field.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                capture()
                // Once the report is idle again, the failure card no longer applies.
                if (model.state == FeedbackSend.State.Idle) failedCard?.visibility = View.GONE
                previewBody?.text = model.body()
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        })
    }

    /** Switches for what is attached; log and dictation show their size. */
    private fun attachmentCard(content: LinearLayout, look: Palette) {
        val card = card(content, null, look)
        val held = model.held()
        addRow(
            card,
            switchRow(
                look,
                label = "Phone and app details",
                checked = model.draft.includeDevice,
                onChange = {
                    capture()
                    prefs.sendDeviceDetails = it
                    model.edit { d -> d.copy(includeDevice = it) }
                    render()
                },
            ),
        )
        addRow(
            card,
            switchRow(
                look,
                label = "Log",
                checked = model.draft.includeLogs,
                onChange = {
                    capture()
                    model.edit { d -> d.copy(includeLogs = it) }
                    render()
                },
                detail = FeedbackCopy.label(held.logBytes),
            ),
        )
        addRow(
            card,
            switchRow(
                look,
                label = "Dictation",
                checked = model.draft.includeTranscript,
                onChange = {
                    capture()
                    model.edit { d -> d.copy(includeTranscript = it) }
                    render()
                },
                detail = FeedbackCopy.label(held.transcriptBytes),
            ),
        )
    }

    /** A toggle row that opens a preview of the text that will be sent. */
    private fun reviewCard(content: LinearLayout, look: Palette) {
        val card = card(content, null, look)
        addRow(
            card,
            row(look).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                contentDescription = "What gets sent"
                addView(
                    this@FeedbackActivity.textLine("What gets sent", 15f, look.text),
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
                )
                // The chevron shows whether the preview is open.
                addView(this@FeedbackActivity.textLine(if (previewOpen) CHEVRON_OPEN else CHEVRON_SHUT, 15f, look.muted))
                setOnClickListener {
                    capture()
                    previewOpen = !previewOpen
                    render()
                }
            },
        )
        // Only an open preview gets a body, so previewBody stays null when it is shut.
        if (!previewOpen) return

        previewBody = TextView(this).apply {
            text = model.body()
            textSize = 12f
            typeface = Typeface.MONOSPACE
            setTextColor(look.text)
            setTextIsSelectable(true)
            setBackgroundColor(look.ink)
            setPadding(px(12), px(10), px(12), px(10))
        }.also {
            card.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
    }

    /** Shows why the last send failed, and whether the report was kept. */
    private fun failureCard(content: LinearLayout, look: Palette, failed: FeedbackSend.State.Failed): View {
        val card = card(content, "Not sent", look, danger = true)
        card.addView(textLine(failed.sentence, 13f, look.cyan))
        if (!failed.kept) {
            card.addView(textLine("Not kept", 13f, look.muted, top = px(6)))
        }
        return card
    }

    private fun sentCard(content: LinearLayout, look: Palette) {
        val card = card(content, "Sent", look)
        model.sentWords?.let { card.addView(textLine(it, 15f, look.text)) }
    }

    /** Copies the message field into the draft, since typing does not update it. */
    private fun capture() {
        // Without a field, the message becomes empty.
        model.edit { it.copy(message = messageField?.text?.toString().orEmpty()) }
    }

    private fun submit() {
        capture()
        if (!model.begin()) return // a send is already in flight
        render() // disables the button so a second press cannot start another send

        Thread {
            try {
                model.deliver()
            } finally {
                runOnUiThread {
                    // Renders on whichever form is showing now, which may be a newer instance than
                    // the one that started the send; with none shown, this one is used.
                    val onScreen = FeedbackActivity.onScreen ?: this
                    onScreen.render()
                    // Close shortly after a successful send.
                    if (onScreen.model.state == FeedbackSend.State.Sent) {
                        // Posted on the view, so the close waits CLOSE_MS, 1500 ms, on the main
                        // thread.
                        onScreen.scroll.postDelayed({ onScreen.finish() }, CLOSE_MS)
                    }
                }
            }
        }.start()
    }

    private fun pressable(button: Button): Button {
        // Disabled while a send is in flight and while the account is still loading, so no report
        // goes out without a sender.
        button.isEnabled = !model.isSending && !refreshing
        // Dimmed so the disabled state can be seen.
        button.alpha = if (button.isEnabled) 1f else 0.45f
        return button
    }

    companion object {
        private const val FIELD_LINES = 4
        private const val CHEVRON_OPEN = "\u25be"
        private const val CHEVRON_SHUT = "\u25b8"

        /** Delay before the form closes after a successful send. */
        private const val CLOSE_MS = 1500L

        /** The form currently shown, so a finished send renders there. */
        @Volatile
        private var onScreen: FeedbackActivity? = null

        /** Where the form gets its [Accounts]. */
        internal var accountsProvider: (Context) -> Accounts = { Accounts.of(it) }

        /** Where the form gets its [FeedbackSend]. */
        internal var reportProvider: (Context) -> FeedbackSend = { FeedbackSend.of(it) }

        fun intent(context: Context) = Intent(context, FeedbackActivity::class.java)
    }
}
