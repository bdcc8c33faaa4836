package app.inmost.keyboard

import android.content.Intent
import android.inputmethodservice.InputMethodService
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import app.inmost.cloud.CloudDictation
import app.inmost.dictation.DictationInFlight
import app.inmost.dictation.Endpointer
import app.inmost.dictation.LiveTranscript
import app.inmost.dictation.MicOwner
import app.inmost.dictation.Rejection
import app.inmost.dictation.SpeechEngine
import app.inmost.dictation.TakeLedger
import app.inmost.dictation.TakeNotice
import app.inmost.dictation.TakePress
import app.inmost.dictation.TakeResult
import app.inmost.dictation.TakeRunner
import app.inmost.dictation.TakeTiming
import app.inmost.dictation.TakeTimings
import app.inmost.dictation.TakeWatch
import app.inmost.dictation.VoiceMeter
import app.inmost.engines.LocalSpeech
import app.inmost.engines.ModelStore
import app.inmost.engines.Models
import app.inmost.insertion.DebugInsert
import app.inmost.insertion.InsertOnce
import app.inmost.insertion.Readback
import app.inmost.keyboard.KeyboardLayout.BarAction
import app.inmost.nextword.NextWord
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.record.History
import app.inmost.record.PostInsertionStore
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SettingsPage
import app.inmost.swipe.KeyGeometry
import app.inmost.swipe.Swipe
import app.inmost.swipe.SwipeDiary
import app.inmost.swipe.SwipeGesture
import app.inmost.swipe.SwipeOutcome
import app.inmost.swipe.SwipeRecord
import app.inmost.swipe.SwipeStore
import app.inmost.text.Caps
import app.inmost.text.Contractions
import app.inmost.text.NumericField
import app.inmost.text.Punctuation
import app.inmost.text.SentenceTail
import app.inmost.text.WordDelete
import app.inmost.trial.Delivery
import app.inmost.trial.FreeWords
import app.inmost.trial.Trial
import app.inmost.ui.Palette
import app.inmost.words.CorrectionStore
import app.inmost.words.CorrectionWatch
import app.inmost.words.LearningField
import app.inmost.words.PersonalLexicon
import app.inmost.words.WordList
import java.util.UUID

/** The log tag of every keyboard file. */
const val TAG = "InmostIme"

/**
 * The Inmost keyboard: a bar (status line, strip and controls) over the key area, laid out by
 * [KeyboardLayout] for the field in focus, typing through the field's InputConnection.
 */
class InmostIme : InputMethodService() {

    internal val prefs by lazy { AppPrefs(SharedPrefsStore(this)) }

    /** The keyboard's own palette, else the app's; read on every paint. */
    internal val look: Palette get() = prefs.keyboardPalette ?: prefs.palette
    internal val density: Float get() = resources.displayMetrics.density
    internal val slop by lazy { ViewConfiguration.get(this).scaledTouchSlop }
    internal val mainHandler = Handler(Looper.getMainLooper())
    private val switcher by lazy { ImeSwitcher(this) }
    private var unwatch: () -> Unit = {}
    private var unobserve: () -> Unit = {}

    // ---- views ----------------------------------------------------------------------------

    private var column: KeyboardColumn? = null
    internal var keyArea: KeyboardView? = null
    internal lateinit var status: TextView
    internal lateinit var strip: View
    internal lateinit var stripRow: ViewGroup
    internal var stripBuilt = false
    internal var stripShowing = Strip.NONE
    internal var emojiGroupRow: LinearLayout? = null
    internal var barRow: LinearLayout? = null
    internal var micKey: TextView? = null
    internal var cancelKey: View? = null

    /** The shift-sensitive keys of the keys on show, for [refreshShift]. */
    internal val keyViews = mutableListOf<Pair<TextView, Key>>()

    // ---- the field --------------------------------------------------------------------------

    internal var field = FieldKind.TEXT
    internal var style = LayoutStyle.DEFAULT
    private var action = Action.NEWLINE

    /** Whether words may be learned from this field (see [LearningField]). */
    internal var learnable = false
    internal val tail = SentenceTail()
    private val planes = PlaneSession()

    /** The plane the emoji page was opened from, where its way back leads. */
    private var cameFrom: Plane? = null
    internal var emojiGroup = EmojiGroup.SMILEYS
    internal var emojiPage = 0

    internal val trial by lazy { Trial.of(this) }

    // ---- dictation -----------------------------------------------------------------------------

    private val mic by lazy { MicOwner.of(this) }
    private val runner by lazy { TakeRunner(mic, OWNER, mainHandler::post) }
    private val speeches = app.inmost.keyboard.SpeechEngine { LocalSpeech(this, Models.byId(it) ?: Models.bundled) }

    /** The phone's speech for the model in use, read at each take, so a model picked in Settings hears the next one. */
    private val speech: LocalSpeech get() = speeches.of(Models.deviceOf(prefs, ModelStore.of(this)).id)
    private val cloud by lazy { CloudDictation.forContext(this) }
    private val engine: SpeechEngine get() = SpeechEngine(speech, cloud)
    private val ledger by lazy { TakeLedger.of(this) }
    private val history by lazy { History(SharedPrefsStore(this)) }
    private val once = InsertOnce()

    /** The minute after a take lands: typing and switching away in it are counted. */
    private val afterTake by lazy { PostInsertionStore(this) }
    private var liveTake: LocalSpeech.LiveTake? = null
    private var partials: LiveTranscript? = null
    private var takeWatch: TakeWatch? = null
    private var meter: VoiceMeter? = null
    private var debugInsert: android.content.BroadcastReceiver? = null

    /** Whether the mic is open. */
    internal val dictating: Boolean get() = runner.listening

    /** Whether a take is past its stop and still being heard. */
    private var transcribing = false

    /** When the last take stopped listening, for its decode time. */
    private var stoppedAt = 0L

    /** How the last take read back from the field. */
    internal var lastReadback = Readback.LANDED

    /** Words of a take kept on the bar until they are tapped in ("Wait for Insert"). */
    internal var held: HeldWords? = null

    // ---- shift, touch and hold -----------------------------------------------------------------

    private var caps = Caps()
    internal val shift: Shift get() = caps.shown(tail.armed)
    internal var paintedShift: Shift? = null
    internal val fingers = Fingers()
    internal val gesture = SwipeGesture(object : KeyGeometry {
        override fun letterAt(x: Float, y: Float) = keyArea?.letterAt(x, y)
    })
    private val origin = IntArray(2)
    private var hold: Runnable? = null

    /** The key whose accent row is open, and whether its own letter was typed since. */
    internal var rowFor: Key? = null
    internal var baseTyped = false

    // ---- words and swipes (WordStrip.kt, Swiping.kt) ------------------------------------------------

    internal val lexicon by lazy { PersonalLexicon(prefs) { WordList.ready()?.isWord(it) == true } }
    internal val corrections by lazy { CorrectionStore(prefs) }
    private val correctionWatch by lazy { CorrectionWatch(corrections) }
    internal val buffer = WordBuffer { fieldBefore(TAIL) }

    /** Whether the next caret report follows the keyboard's own writing rather than a move. */
    private var ownEdit = false
    internal var swipeAlternatives = emptyList<Swipe.Candidate>()
    internal var swipeShift = Shift.OFF
    internal var swipeDown = 0L
    internal var swipeBefore = ""
    internal var swipeAsk: SwipeAsk? = null
    internal var swipeRecord: SwipeRecord? = null
    internal val swipeStore by lazy { SwipeStore.of(filesDir) }
    internal val swipeDiary by lazy { SwipeDiary(filesDir, prefs) }
    internal val swipeOutcome by lazy { SwipeOutcome(swipeStore, swipeDiary) }
    internal val preview = SwipePreview({ decodeSwipe(it) }, { swiped(it) }, { mainHandler.post(it) })

    override fun onCreate() {
        super.onCreate()
        WordList.of(this)
        NextWord.warm(this)
        switcher.remember()
        unwatch = switcher.watch()
        debugInsert = DebugInsert.register(this) { text, take -> land(take ?: UUID.randomUUID().toString(), text, 0) }
        unobserve = prefs.observe { key ->
            if (key == AppPrefs.LAYOUT) { style = prefs.layout; planes.layoutChanged() }
            if (key in REDRAWN_BY) showKeys()
        }
    }

    override fun onDestroy() {
        unwatch()
        unobserve()
        debugInsert?.let(::unregisterReceiver)
        preview.close()
        mainHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onCreateInputView(): View {
        val area = KeyboardView(this).apply {
            keyHeight = dp(KeyboardLayout.KEY_HEIGHT)
            minKeyHeight = dp(KeyboardLayout.MIN_KEY_HEIGHT)
            gap = dp(KeyboardLayout.GAP)
            rowGap = dp(KeyboardLayout.ROW_GAP)
        }
        stripRow = LinearLayout(this)
        strip = HorizontalScrollView(this).apply { isHorizontalScrollBarEnabled = false; visibility = View.GONE; addView(stripRow) }
        status = TextView(this).apply {
            gravity = Gravity.CENTER_VERTICAL; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        }
        val groups = LinearLayout(this).apply { visibility = View.GONE }
        // The status line, the strip and the emoji groups share one lane; one shows at a time.
        val lane = FrameLayout(this).apply { addView(status); addView(strip); addView(groups) }
        barRow = LinearLayout(this).apply { addView(lane, LinearLayout.LayoutParams(0, MATCH, 1f)) }
        emojiGroupRow = groups
        keyArea = area
        stripBuilt = true
        column = KeyboardColumn(this) { look }.apply {
            orientation = LinearLayout.VERTICAL
            addView(barRow, LinearLayout.LayoutParams(MATCH, dp(BAR_DP)))
            addView(area, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = dp(5) })
            keyArea = area
        }
        showKeys()
        return column!!
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val kind = KeyboardLayout.fieldKind(info.inputType)
        planes.field(restarting, kind == field)
        field = kind
        style = prefs.layout
        action = KeyboardLayout.action(info.inputType, info.imeOptions)
        learnable = LearningField.allowed(info.inputType, info.imeOptions)
        tail.rule = KeyboardLayout.capsRule(info.inputType)
        tail.reset(fieldBefore(TAIL))
        caps = Caps()
        hideAccents(this)
        showKeys()
        keyArea?.openRippleWhenLaidOut()
        showResting()
        showCompletions()
        resumeWarmup()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        cancelDictation("the field closed")
        dropHeld()
        afterTake.switchAway()
        cancelHold()
        keyArea?.stopRipple()
        swipeOutcome.settled()
        correctionWatch.ended(learnable, fieldAround())
        super.onFinishInputView(finishingInput)
    }

    override fun onWindowHidden() {
        planes.hidden()
        super.onWindowHidden()
    }

    /** The caret moved: what precedes it is read again, for the capitals it wants. */
    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        tail.reset(fieldBefore(TAIL))
        refreshShift()
        if (correctionWatch.watching) correctionWatch.moved(fieldAround())
        if (ownEdit) ownEdit = false else showCompletions()
    }

    // ---- keys and bar ---------------------------------------------------------------------

    /** Lays out the keys and the bar for the field, the style and the plane on show. */
    private fun showKeys() {
        val area = keyArea ?: return
        val plane = planes.shown
        keyViews.clear()
        micKey = null
        paintedShift = shift
        column?.setBackgroundColor(look.keyboardBackground)
        area.theme = look
        area.removeAllViews()
        area.rows = if (plane == null) KeyboardLayout.rows(style, field, action) else KeyboardLayout.rows(
            plane, action, if (plane == Plane.EMOJI) EmojiSet.of(this).page(emojiGroup, emojiPage) else emptyList(),
        )
        area.order.forEach { area.addView(keyView(it)) }
        showBar(plane)
    }

    private fun showBar(plane: Plane?) {
        val row = barRow ?: return
        cancelKey = null
        status.setTextColor(look.suggestionText)
        row.removeViews(1, row.childCount - 1)
        for (control in KeyboardLayout.bar(style, field, plane, cameFrom, dictating).controls) {
            row.addView(controlView(control), LinearLayout.LayoutParams(WRAP, MATCH).apply { marginStart = dp(5) })
        }
        if (plane == Plane.EMOJI) showEmojiGroups() else if (stripShowing == Strip.EMOJI) {
            emojiGroupRow?.visibility = View.GONE
            stripShowing = Strip.NONE
            strip.visibility = View.GONE
            showStatusLine(true)
        }
    }

    /** A bar button. The mic and cancel controls are kept as [micKey] and [cancelKey]. */
    internal fun controlView(c: KeyboardLayout.BarControl): View = GlyphView(this).apply {
        c.glyph?.let { glyph = it }
        text = c.label
        contentDescription = c.description
        gravity = Gravity.CENTER
        minWidth = dp(BAR_DP)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 19f)
        setTextColor(look.keyText)
        recolor(this, look.keySurface, look.stroke)
        when (c.action) {
            BarAction.MIC -> micKey = this
            BarAction.CANCEL -> cancelKey = this
            else -> Unit
        }
        setOnClickListener { control(c) }
    }

    private fun control(c: KeyboardLayout.BarControl) {
        when (c.action) {
            BarAction.SETTINGS ->
                startActivity(SettingsActivity.intent(this, SettingsPage.Index).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            BarAction.KEYS -> prefs.layout = LayoutStyle.SIMPLE
            BarAction.EMOJI -> {
                if (c.plane == Plane.EMOJI) cameFrom = planes.shown
                // A way back with no plane leads to the field's own rows.
                c.plane?.let(planes::chosen) ?: planes.layoutChanged()
                showKeys()
            }
            BarAction.MIC -> pressMic()
            BarAction.CANCEL -> cancelDictation("canceled by the person")
        }
    }

    /** The rewrite offered over the take that just landed. */
    internal val takeRewrite = TakeRewrite(this)

    /** Skips a rewrite still running: the take stays as it was heard. */
    internal fun skipRewrite() { if (takeRewrite.started) takeRewrite.revise.cancel() }

    internal fun showStatusLine(show: Boolean) {
        status.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** Fills the strip with [views], in place of the status line. */
    internal fun showStrip(kind: Strip, views: List<View>) {
        stripRow.removeAllViews()
        views.forEach(stripRow::addView)
        stripShowing = kind
        emojiGroupRow?.visibility = View.GONE
        strip.visibility = View.VISIBLE
        showStatusLine(false)
    }

    /** Empties the strip when it shows [kind], and gives the lane back to the status line. */
    internal fun clearStrip(kind: Strip) {
        if (stripShowing != kind) return
        stripRow.removeAllViews()
        stripShowing = Strip.NONE
        strip.visibility = View.GONE
        showStatusLine(true)
    }

    internal fun chipParams(): ViewGroup.LayoutParams =
        LinearLayout.LayoutParams(WRAP, MATCH).apply { marginEnd = dp(5) }

    internal fun showEmojiGroup(group: EmojiGroup) {
        emojiGroup = group
        emojiPage = 0
        showKeys()
    }

    internal fun flipEmojiPage(by: Int) {
        emojiPage = EmojiPaging.step(emojiPage, by, EmojiSet.of(this).pages(emojiGroup))
        showKeys()
    }

    // ---- pressing keys --------------------------------------------------------------------

    /** A lifted tap: what it types depends on an open accent row and on a hold that spent it. */
    internal fun pressKey(key: Key, finger: Fingers.Finger?) {
        when (Press.of(rowFor, baseTyped, key, finger?.spent == true)) {
            Press.NONE -> Unit
            // The lift that opened the accent row types its own letter; an accent chosen next replaces it.
            Press.BASE -> { onPress(key); baseTyped = true }
            Press.KEY -> { hideAccents(this); onPress(key) }
        }
    }

    internal fun onPress(key: Key) {
        keyArea?.playTapRipple(key)
        when (key.kind) {
            KeyKind.LETTER, KeyKind.PUNCT, KeyKind.EMOJI ->
                KeyboardLayout.label(key, shift).takeIf { it.isNotEmpty() }?.let { type(it) }
            KeyKind.SPACE -> type(" ")
            KeyKind.BACKSPACE -> delete(word = false)
            KeyKind.ENTER, KeyKind.ACTION -> enter()
            KeyKind.SHIFT -> { caps = caps.tap(tail.armed); refreshShift() }
            KeyKind.PLANE -> { planes.chosen(key.plane ?: Plane.LETTERS); showKeys() }
            KeyKind.LAYOUT -> prefs.layout = LayoutStyle.FULL
            KeyKind.GLOBE -> switcher.picker()
            KeyKind.MIC -> pressMic()
            // No layout has these.
            KeyKind.CURSOR, KeyKind.CLIPBOARD -> Unit
        }
    }

    /** ⌫ and space press at once, and again every [Repeater.EVERY_MS] while held; ⌫ by words after a while. */
    internal fun pressAndHold(view: TextView, key: Key) {
        view.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    val finger = fingers.begin(event, view, false)
                    pressDown(view, key)
                    onPress(key)
                    finger.repeat = object : Runnable {
                        override fun run() {
                            finger.repeats++
                            if (key.kind == KeyKind.BACKSPACE && Repeater.wordDelete(finger.repeats)) {
                                delete(word = true)
                            } else onPress(key)
                            if (!Repeater.done(finger.repeats)) mainHandler.postDelayed(this, Repeater.EVERY_MS)
                        }
                    }.also { mainHandler.postDelayed(it, Repeater.HOLD_MS) }
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    fingers.end(event)?.repeat?.let(mainHandler::removeCallbacks)
                    paint(view, key)
                }
            }
            true
        }
    }

    internal fun startHold(key: Key) {
        cancelHold()
        if (key.kind != KeyKind.LETTER && key.kind != KeyKind.GLOBE) return
        hold = Runnable { held(key) }.also { mainHandler.postDelayed(it, Repeater.HOLD_MS) }
    }

    internal fun cancelHold() {
        hold?.let(mainHandler::removeCallbacks)
        hold = null
    }

    /**
     * The key stayed down. A letter with accents opens its accent row (its digit among them);
     * one without types its digit. The globe goes back to the keyboard you came from. Either way
     * that spends the press, so the lift types nothing.
     */
    private fun held(key: Key) {
        hold = null
        val accents = KeyboardLayout.alternates(key.label, shift)
        val digit = KeyboardLayout.holdChar(key)
        when {
            key.kind == KeyKind.GLOBE -> if (!switcher.back(window.window?.attributes?.token)) return
            accents.isNotEmpty() -> {
                rowFor = key
                baseTyped = false
                showStrip(Strip.ACCENTS, (accents + listOfNotNull(digit)).map(::accentChip))
                return
            }
            digit != null -> type(digit)
            else -> return
        }
        fingers.all.lastOrNull { it.view.tag === key }?.spent = true
    }

    private fun accentChip(form: String) = TextView(this).apply {
        text = form
        gravity = Gravity.CENTER
        minWidth = dp(BAR_DP)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f)
        setTextColor(look.keyText)
        recolor(this, look.keySurface, look.stroke)
        layoutParams = chipParams()
        setOnClickListener { commitAccent(form) }
    }

    /** An accent was chosen from the row: it takes the place of the letter typed on the lift. */
    internal fun accentChosen(form: String) {
        if (baseTyped) {
            currentInputConnection?.deleteSurroundingTextInCodePoints(1, 0)
            tail.drop(1)
        }
        hideAccents(this)
        type(form)
    }

    /** Where [event] falls in the key area grazes the gap after the space bar. */
    internal fun grazesSpace(event: MotionEvent): Boolean {
        val area = keyArea ?: return false
        area.getLocationOnScreen(origin)
        return KeyboardLayout.grazesSpace(
            area.order, area.boxes, event.rawX - origin[0], event.rawY - origin[1], slop.toFloat(),
        )
    }

    // ---- writing to the field -----------------------------------------------------------------

    /** The [n] characters before the caret, or null when the field will not say. */
    internal fun fieldBefore(n: Int): String? = currentInputConnection?.getTextBeforeCursor(n, 0)?.toString()

    /** The text on both sides of the caret, as far as a take and its edits reach. */
    private fun fieldAround(): String? = fieldBefore(AROUND)?.let { it + currentInputConnection?.getTextAfterCursor(AROUND, 0) }

    /** A take just landed: edits around it are watched from now, and the watch before it ends. */
    internal fun watchLanded() {
        correctionWatch.ended(learnable)
        correctionWatch.landed(fieldAround(), learnable)
    }

    /**
     * Types [text] at the caret, with the rules of typing: a mark takes back the space before it
     * ("word ." → "word."), and in plain text a word ended without its apostrophe gets it back
     * ("dont " → "don't "). A word ended by hand is counted by the lexicon ([Learned.counts]).
     */
    internal fun type(text: String, origin: Learned = Learned.TYPED) {
        val ic = currentInputConnection ?: return
        ic.beginBatchEdit()
        if (Punctuation.takesBackSpace(text, fieldBefore(2))) {
            ic.deleteSurroundingText(1, 0)
            tail.drop(1)
        }
        val ends = text.first().let { it.isWhitespace() || it in ENDS_WORD }
        if (field == FieldKind.TEXT && ends) restoreApostrophe(ic)
        if (ends && learnable && origin.counts) lexicon.seen(buffer.word)
        ic.commitText(text, 1)
        tail.feed(text)
        ic.endBatchEdit()
        caps = caps.typed()
        refreshShift()
        swipeOutcome.typed(text.length)
        afterTake.typed(text.length)
        ownEdit = true
        showCompletions()
    }

    private fun restoreApostrophe(ic: InputConnection) {
        val word = fieldBefore(TAIL)?.takeLastWhile(Char::isLetter) ?: return
        val restored = Contractions.of(word) ?: return
        ic.deleteSurroundingText(word.length, 0)
        ic.commitText(restored, 1)
        tail.drop(word.length)
        tail.feed(restored)
    }

    /**
     * Puts whole text (a take, a rewrite) at the caret, after a space where it follows a letter or
     * digit, as a swiped word does; a numeric field keeps only its number.
     */
    internal fun insert(text: String) {
        val lead = if (fieldBefore(1)?.lastOrNull()?.isLetterOrDigit() == true) " " else ""
        val fitted = NumericField.fit(text, field) ?: "$lead$text"
        currentInputConnection?.commitText(fitted, 1)
        tail.feed(fitted)
        refreshShift()
        watchLanded()
        ownEdit = true
    }

    /** ⌫: the selection, else the character before the caret (a whole emoji), or with [word] the word before it. */
    private fun delete(word: Boolean) {
        val ic = currentInputConnection ?: return
        val before = fieldBefore(WORD_REACH).orEmpty()
        val count = if (word) WordDelete.count(before) else WordDelete.character(before)
        if (!ic.getSelectedText(0).isNullOrEmpty()) ic.commitText("", 1)
        else ic.deleteSurroundingTextInCodePoints(count, 0).also { swipeOutcome.deleted(count) }
        tail.reset(fieldBefore(TAIL))
        refreshShift()
        ownEdit = true
        showCompletions()
    }

    /** Enter: a new line, or the action the field asks for. */
    private fun enter() {
        if (action == Action.NEWLINE) type("\n")
        else currentInputConnection?.performEditorAction(currentInputEditorInfo.imeOptions and EditorInfo.IME_MASK_ACTION)
    }

    // ---- dictating -------------------------------------------------------------------------------

    /** The mic key and the mic control: a press starts a take, ends the one listening, or waits for the one being heard. */
    private fun pressMic() {
        when (TakePress.of(runner.listening, transcribing)) {
            TakePress.START -> startDictation()
            TakePress.STOP -> stopDictation()
            TakePress.WAIT -> status.text = TakePress.STILL_TRANSCRIBING
        }
    }

    /**
     * Opens the mic for a take, unless this week's free words are spent. While it listens the bar
     * shows the live words and the mic key swells with the voice; a press, the end of the talking
     * or a closed capture stops it.
     */
    private fun startDictation() {
        val began = SystemClock.elapsedRealtime()
        FreeWords.of(this).refusal(trial.state())?.let { return showRefusal(it) }
        when (runner.start()) {
            MicOwner.TakeStart.Started -> Unit
            MicOwner.TakeStart.Busy -> { status.text = MicOwner.BUSY; return }
            MicOwner.TakeStart.Unavailable -> { status.text = "Microphone unavailable"; return }
        }
        mic.onCaptureClosed = { mainHandler.post { stopDictation() } }
        TakeTimings.start(this)
        TakeTimings.mark(TakeTiming.Stage.MIC, SystemClock.elapsedRealtime() - began)
        ledger.open()
        DictationInFlight.begin()
        val live = speech.startTake().also { liveTake = it }
        if (prefs.showLiveWords) partials = LiveTranscript(live, MicPartialSamples(mic),
            { words -> mainHandler.post { if (dictating) showListening(words) } }).also { it.start() }
        takeWatch = TakeWatch(MicPartialSamplesSince(mic), Endpointer(prefs.autoStop), { stopDictation() }, mainHandler)
            .also { it.start() }
        meter = VoiceMeter(MicPartialSamplesSince(mic), { level -> micKey?.swell(level) }, mainHandler).also { it.start() }
        paintRecord()
        showListening(null)
    }

    /** Ends the take and has it heard; what was heard lands in [onTake]. */
    private fun stopDictation() {
        if (!runner.listening) return
        val live = liveTake
        liveTake = null
        stopWatching()
        resetStatus()
        status.text = "Transcribing"
        transcribing = true
        stoppedAt = SystemClock.elapsedRealtime()
        // A take with no voice in it is answered at once, else once it is heard.
        runner.stop(engine.pick(), live) { onTake(it) }
        paintRecord()
    }

    /** Drops the take that is listening: nothing reaches the field. */
    internal fun cancelDictation(reason: String) {
        if (!runner.listening) return
        stopWatching()
        runner.cancel()
        closeTake()
        paintRecord()
        resetStatus()
        hideSuggestions()
        status.text = CANCELED
        Log.i(TAG, "dictation $reason")
    }

    private fun stopWatching() {
        takeWatch?.stop()
        meter?.stop()
        partials?.stop()
        takeWatch = null
        meter = null
        partials = null
        micKey?.swell(0f)
    }

    private fun TextView.swell(level: Float) {
        scaleX = 1f + SWELL * level
        scaleY = scaleX
    }

    private fun closeTake() {
        liveTake?.cancel()
        liveTake = null
        transcribing = false
        mic.onCaptureClosed = null
        ledger.close()
        DictationInFlight.end()
    }

    /** What the take came to: its words land (or wait on the bar), else the bar says why not. */
    private fun onTake(result: TakeResult) {
        closeTake()
        resetStatus()
        hideSuggestions()
        status.text = when (result) {
            is TakeResult.Words -> {
                TakeTimings.mark(TakeTiming.Stage.DECODE, SystemClock.elapsedRealtime() - stoppedAt)
                val take = UUID.randomUUID().toString()
                // The learned fixes apply once, as the words arrive: the field, the line and History hold one text.
                val text = corrections.apply(result.text)
                if (prefs.imeMode == ImeMode.PREVIEW) hold(take, text, result.seconds)
                else land(take, text, result.seconds)
                return
            }
            is TakeResult.Refused -> if (result.rejection == Rejection.CANCELED) CANCELED
                else TakeNotice.silent(result.stats)
            is TakeResult.CloudFailed -> result.sentence
            is TakeResult.NoEngine -> result.status
            is TakeResult.Lost -> TakeNotice.CAPTURE_LOST
        }
    }

    /** Delivers a take and says so on the bar, where it can be copied, with the rewrite offered over it. */
    private fun land(take: String, text: String, seconds: Int) {
        if (deliver(take, text, seconds) != InsertOnce.Result.LANDED) return
        showInserted(text)
        showTakeRewrite(text)
    }

    /**
     * Writes a take's [text] at the caret once: the same [take] again is [InsertOnce.Result.ALREADY],
     * and no field is [InsertOnce.Result.REFUSED]. Text that landed is read back ([lastReadback]),
     * kept in the history, counted against the free words, starts the trial clock and opens the
     * minute after it.
     */
    internal fun deliver(take: String, text: String, seconds: Int): InsertOnce.Result {
        val before = fieldAround()
        val landed = SystemClock.elapsedRealtime()
        val result = once.write(take, text) { words -> currentInputConnection?.let { insert(words) } != null }
        if (result != InsertOnce.Result.LANDED) return result
        TakeTimings.mark(TakeTiming.Stage.INSERT, SystemClock.elapsedRealtime() - landed)
        lastReadback = Readback.of(before, fieldAround())
        history.record(text, seconds)
        Delivery.count(this, text, trial.state())
        trial.start()
        afterTake.begin()
        return result
    }

    private companion object {
        const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
        const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
        const val BAR_DP = 44
        const val TAIL = 32

        /** How far on each side of the caret an edit of a take is watched. */
        const val AROUND = 512

        /** How far back a word delete looks. */
        const val WORD_REACH = 64
        const val ENDS_WORD = ".,!?;:"

        const val CANCELED = "Canceled. Nothing was typed."

        /** Who holds the mic while the keyboard dictates (see [MicOwner]). */
        const val OWNER = "keyboard"

        /** How much the mic key swells at full voice. */
        const val SWELL = 0.25f

        /** The settings a change of which redraws the keys. */
        val REDRAWN_BY = setOf(AppPrefs.LAYOUT, AppPrefs.PALETTE, AppPrefs.KEYBOARD_PALETTE)
    }
}

/** Closes the accent row, if one is open. */
internal fun hideAccents(ime: InmostIme) {
    ime.rowFor = null
    ime.baseTyped = false
    ime.clearStrip(Strip.ACCENTS)
}
