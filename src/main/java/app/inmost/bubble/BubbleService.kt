package app.inmost.bubble

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.content.res.Configuration
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import app.inmost.android.R
import app.inmost.cloud.CloudDictation
import app.inmost.dictation.DictationInFlight
import app.inmost.dictation.Endpointer
import app.inmost.dictation.MicOwner
import app.inmost.dictation.Rejection
import app.inmost.dictation.SpeechEngine
import app.inmost.dictation.TakeLedger
import app.inmost.dictation.TakeLog
import app.inmost.dictation.TakeNotice
import app.inmost.dictation.TakePress
import app.inmost.dictation.TakeResult
import app.inmost.dictation.TakeRunner
import app.inmost.dictation.TakeStory
import app.inmost.dictation.TakeTiming
import app.inmost.dictation.TakeTimings
import app.inmost.dictation.TakeWatch
import app.inmost.engines.EngineReady
import app.inmost.engines.LocalSpeech
import app.inmost.feedback.Diagnostics
import app.inmost.home.BubbleDisclosure
import app.inmost.home.BubbleDisclosureActivity
import app.inmost.home.BubbleSetupActivity
import app.inmost.home.HomeActivity
import app.inmost.insertion.DebugDictate
import app.inmost.notify.InmostChannel
import app.inmost.record.DictationNotice
import app.inmost.record.History
import app.inmost.record.HistoryCapture
import app.inmost.rewrite.RewriteStage
import app.inmost.rewrite.RewriteStep
import app.inmost.settings.AppPrefs
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SettingsPage
import app.inmost.settings.SharedPrefsStore
import app.inmost.trial.Delivery
import app.inmost.trial.FreeWords
import app.inmost.trial.Trial
import app.inmost.words.CorrectionStore

/**
 * The floating bubble: one tap starts listening, another tap ends the take and the
 * transcript is delivered to the focused field through the accessibility service.
 */
class BubbleService : Service() {

    private val main = Handler(Looper.getMainLooper())
    private val mic: MicOwner by lazy { MicOwner.of(applicationContext) }
    private val prefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }
    private val history by lazy { History(SharedPrefsStore(applicationContext)) }
    private val speech by lazy { LocalSpeech(applicationContext) }
    private val cloud by lazy { CloudDictation.forContext(applicationContext) }
    private val engine by lazy {
        SpeechEngine(speech, cloud) { cause -> story.fellBack(cause.name) }
    }
    private val runner by lazy { TakeRunner(mic, OWNER, main::post) }
    private val ledger by lazy { TakeLedger.of(applicationContext) }
    private val trial by lazy { Trial.of(applicationContext) }
    private val story by lazy {
        TakeStory(
            write = { line -> Diagnostics.of(this).write(line) },
            micAllowed = { hasMic() },
        )
    }
    private var rewriteStartedAt = 0L
    private val rewrite by lazy {
        val rewriter = RewriteStep.forContext(applicationContext)
        RewriteStage(
            step = rewriter,
            deliver = { text, sentence ->
                TakeTimings.mark(TakeTiming.Stage.REWRITE, SystemClock.elapsedRealtime() - rewriteStartedAt)
                insertAndShow(text, sentence)
            },
            post = { work -> main.post { work() } },
        )
    }

    private var pill: BubbleWindow? = null
    private var state = BubbleState.READY
    private var lastText: String? = null
    private var lastMessage: String? = null
    private var liveTake: LocalSpeech.LiveTake? = null
    private var stopWatching: (() -> Unit)? = null

    /** Whether this service holds an open take, from the start of capture until the words are out. */
    private var takeOpen = false

    /**
     * Set when the toggle action arrives while the bubble is off in settings: the
     * service is here for that one dictation and stops as soon as the take ends.
     */
    private var oneShot = false

    /** Watches the running take and ends it when the talking stops. */
    private var takeWatch: TakeWatch? = null

    /** The length in seconds of the last take, recorded with it in the history. */
    private var takeSeconds = 0

    /**
     * When the take stopped capturing, held until the words arrive so the window from
     * stop to insert is one number: the time a person waits for their text.
     */
    private var takeStoppedAt = 0L

    /**
     * A stop that was scheduled but has not run yet, so a start that races it is not
     * undone by the stop it overtook.
     */
    private var pendingStop: Runnable? = null

    /** The debug receiver that drives dictation through the test harness. */
    private var debugDictate: BroadcastReceiver? = null

    /** The test harness attached together with the debug receiver. */
    private var harness: Harness? = null

    private val harnessHost = object : HarnessHost {
        override val handler get() = main
        // Either the runner or the owner holding the microphone counts, so the harness sees a
        // capture that is still closing.
        override val listeningToMicrophone get() = runner.listening || mic.held()
        override val takeInFlight get() = takeOpen || rewrite.inFlight()
        override val bubbleShown get() = pill != null
        override fun preview(text: String) {
            // takeLast keeps the newest 60 characters of a longer partial, so the pill shows the
            // words just spoken.
            pill?.show(BubbleState.LISTENING, text.takeLast(LABEL_CHARS))
        }
        override fun showCancelChip(visible: Boolean) = pill?.chip(CANCEL, visible) ?: Unit
        override fun sendToCursor(text: String) = insertAndShow(text, null, delivered = false)
        override fun settle() {
            show(BubbleState.READY, null)
            applyVisibility()
        }
    }

    /** A message that returns the pill to ready after it has been read. */
    private val hideLabel = Runnable {
        // INSERTED and COPIED go back to READY. Any other state keeps its state and loses only its
        // label.
        if (state != BubbleState.INSERTED && state != BubbleState.COPIED) {
            pill?.show(state, null)
            lastMessage = null
        } else {
            show(BubbleState.READY, null)
        }
        pill?.copyChip(COPY, emphasized = state == BubbleState.COPIED || state == BubbleState.INSERTED)
    }

    /** the status notification this service keeps up as the dictation moves through states. */
    private val notifier by lazy { getSystemService(NotificationManager::class.java)!! }
    private var posted: Notification? = null

    override fun onCreate() {
        super.onCreate()
        // A start that skipped consent or setup must not bring anything up.
        if (!mayRun()) {
            Log.w(TAG, "created without consent or a complete setup; stopping before anything starts")
            stopSelf()
            return
        }
        // Set only after the consent and setup check, so toggle and ensure treat a service that
        // refused to run as absent.
        instance = this
        startInForeground()
        if (!prefs.bubble) {
            // The accessibility button brought this service up to dictate once, while
            // the bubble itself stays off: no pill is drawn.
            Log.i(TAG, "the bubble is off in settings: this service is here for one dictation")
        } else {
            // Set only when the pill is drawn. A one-shot service never sets it, so running means
            // that a bubble is showing, not just that the service exists.
            running = true
            val window = BubbleWindow(this, runner::partialSamplesSince)
            window.onTap = { pressed() }
            window.onCancel = { cancelListening() }
            window.onFinish = { stopListening() }
            window.onLongPress = { openSettings() }
            window.onChip = { onChip() }
            window.onCopyChip = { copyLast() }
            pill = window
            stopWatching = prefs.observe { key ->
                if (key == "palette") {
                    // Posted, so the repaint reads state and lastMessage on the main thread.
                    main.post { show(state, lastMessage) }
                } else if (key == "bubble" && !prefs.bubble) {
                    // Only a change to off stops the service. Turning the bubble on is handled by
                    // start().
                    stopBubble()
                }
            }
        }
        // Re-place the pill when the keyboard edge moves.
        ImeEdge.onMoved = { applyVisibility() }
        // On screen only while the user is filling in a field: leaving a field takes the
        // pill off, entering one docks it again.
        FieldFocus.onChanged = { applyVisibility() }
        show(BubbleState.READY, null)
        applyVisibility()
        val (receiver, attachedHarness) = DebugDictate.attach(this, harnessHost)
        debugDictate = receiver
        harness = attachedHarness
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start is checked again here, whoever sent it.
        if (!mayRun()) {
            Log.w(TAG, "a start command arrived without consent or a complete setup; not sticky")
            stopSelf()
            return START_NOT_STICKY
        }
        // A start is a claim to be running: a stop that is still waiting to run loses.
        pendingStop?.let {
            Log.i(TAG, "a start arrived before the stop ran; the start wins")
            main.removeCallbacks(it)
            pendingStop = null
        }
        when (intent?.action) {
            ACTION_TOGGLE -> {
                // With the bubble on this is a normal toggle and the service keeps holding
                // the pill. With it off, take this one dictation and stop again.
                if (!prefs.bubble) oneShot = true
                pressed()
                // Only a service holding the pill asks to be restarted after the system kills it;
                // a one-shot dictation is not brought back.
                return if (prefs.bubble) START_STICKY else START_NOT_STICKY
            }
            ACTION_STOP -> {
                // The stop from the notification is how you turn the bubble off.
                Log.i(TAG, "stopped from the notification")
                // Clearing the setting is what turns the bubble off. The preference observer then
                // also sees it off and schedules its own stop, which does no harm.
                setBubble(prefs, on = false)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // A start with no action, including a sticky restart with a null intent, keeps the service
        // only while the bubble is on.
        if (prefs.bubble) return START_STICKY
        stopBubble()
        return START_NOT_STICKY
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyVisibility()
    }

    override fun onDestroy() {
        // A take still open here ends without its words; say so instead of losing it in silence.
        val wasOpen = takeOpen
        if (wasOpen) {
            Log.w(TAG, "destroyed with a take open")
            DictationNotice.said(
                TakeLedger.LOST,
            )
        }
        // Compared by identity, so a newer instance already registered is not cleared by an older
        // one being destroyed.
        if (instance === this) instance = null
        running = false
        takeWatch?.stop()
        takeWatch = null
        runner.release()
        if (wasOpen) {
            story.abandoned(runner.length(), runner.closed(), TakeLog.STOPPED_WITH_APP)
            // A rewrite still running would otherwise type its words into the field after the notice.
            rewrite.discard()
        }
        closeTake()
        // These hooks are static. Clearing them stops keyboard and focus changes from reaching a
        // service that is gone.
        ImeEdge.onMoved = null
        FieldFocus.onChanged = null
        stopWatching?.invoke()
        stopWatching = null
        harness?.abort()
        debugDictate?.let { unregisterReceiver(it) }
        debugDictate = null
        // Drops the pending stop, the label timer and any posted take callbacks, so none of them
        // runs against a destroyed service.
        main.removeCallbacksAndMessages(null)
        pill?.detach()
        pill = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** Whether this service may keep running, checked at its own door. */
    private fun mayRun(): Boolean =
        BubbleDisclosure.acknowledged(prefs) && BubbleReadiness.of(this).ready

    /** Puts the pill on screen or takes it off, following the setting and the focused field. */
    private fun applyVisibility() {
        // A one-shot service has no pill, so visibility changes do nothing there.
        val pill = pill ?: return
        // The bubble floats over the whole phone, so it paints only while the person
        // is filling in a field.
        if (BubbleVisibility.onScreen(prefs.bubble, FieldFocus.inField)) {
            pill.attach()
            pill.dock()
            return
        }
        pill.detach()
    }

    /** Stops the service on the next main loop turn; a start that arrives first cancels it. */
    private fun stopBubble() {
        // A service the user turned off must not stay resident with the pill gone from
        // the screen.
        Log.i(TAG, "the bubble was turned off; stopping")
        val stop = Runnable { stopSelf() }
        pendingStop = stop
        // Posted rather than called directly, so a start command that arrives before the next loop
        // turn can still remove it.
        main.post(stop)
    }

    /** Shows why a dictation cannot start, with the cancel chip hidden. */
    private fun showRefusal(sentence: String) {
        pill?.chip(CANCEL, visible = false)
        show(BubbleState.READY, sentence)
    }

    /**
     * Starts listening when idle, ends the take when listening. One tap per state keeps
     * the interaction a single press.
     */
    private fun pressed() {
        Log.i(TAG, "a dictation control was pressed")
        // The test harness owns the take it started: a press ends that take and nothing else.
        harness?.let { if (it.taking) { it.end(); return } }
        // Out of free words is said where it happens.
        FreeWords.of(this).refusal(trial.state())?.let { return showRefusal(it) }
        // The press is classified in one place; hearing means a transcription is still running.
        when (TakePress.of(listening = runner.listening, hearing = state == BubbleState.TRANSCRIBING)) {
            TakePress.START -> startListening()
            TakePress.STOP -> stopListening()
            TakePress.WAIT -> show(
                BubbleState.TRANSCRIBING,
                if (rewrite.inFlight()) TakePress.STILL_REWRITING else TakePress.STILL_TRANSCRIBING,
            )
        }
    }

    /**
     * The pill's chip: skips a pending rewrite, ends a harness take, opens setup when
     * the microphone is off, and otherwise cancels the take.
     */
    private fun onChip() {
        if (rewrite.inFlight()) {
            Log.i(TAG, "rewrite skipped by the user")
            // cancel() returns false once the rewrite can no longer be stopped. The take is then
            // closed here, so it does not stay open.
            if (rewrite.cancel()) return
            // The rewrite could no longer be canceled: close the take here.
            closeTake()
            return
        }
        harness?.let { if (it.taking) { it.end(); return } }
        // Without the microphone the chip reads Allow and leads to setup.
        if (!hasMic()) return openSetup()
        cancelListening()
    }

    private fun startListening() {
        val takeBegan = SystemClock.elapsedRealtime()
        if (!EngineReady.now(this)) {
            // No engine on this phone: the press opens the engine list instead of the mic.
            Log.i(TAG, "the press opened the engine list: no engine on this phone")
            // A press that never reached the microphone is still logged as a take that never
            // opened.
            story.neverOpened()
            openSettings(SettingsPage.Dictation)
            return
        }
        // The engine is recorded when the take opens.
        story.began(OWNER, TakeLog.engine(cloud.on()))
        if (!hasMic()) {
            story.micRefused(TakeLog.REFUSED_PERMISSION)
            // A press that failed to start the take still counts as a press.
            story.neverOpened()
            show(BubbleState.READY, "Microphone is off. Allow it in Inmost")
            pill?.chip(ALLOW, visible = true)
            applyVisibility()
            return
        }
        // No accessibility service does not stop dictation: the take still records and the
        // words land on the clipboard.
        if (!InmostAccessibilityService.connected()) {
            Log.i(TAG, "listening with no accessibility service: the words will be copied")
        }
        when (runner.start()) {
            MicOwner.TakeStart.Started -> Unit
            // The owner is refusing a second capture: a take is already open, somewhere.
            MicOwner.TakeStart.Busy -> {
                story.neverOpened()
                show(BubbleState.READY, MicOwner.BUSY)
                return
            }
            MicOwner.TakeStart.Unavailable -> {
                story.neverOpened()
                show(BubbleState.READY, "Microphone unavailable")
                return
            }
        }
        // settle anything an earlier harness take left.
        harness?.abort()
        harness?.let { if (it.taking) it.end() }
        // The platform can end this capture on its own; end the take when it does.
        mic.onCaptureClosed = { main.post { captureClosed() } }
        TakeTimings.start(this)
        // Measured from takeBegan, so the MIC stage includes the engine check and the permission
        // check as well as opening the capture.
        TakeTimings.mark(TakeTiming.Stage.MIC, SystemClock.elapsedRealtime() - takeBegan)
        // The take is guarded from the moment the microphone is live.
        openTake()
        liveTake = speech.startTake()
        // End the take when the talking stops. The endpointer is built from the setting
        // at the moment of the take.
        takeWatch = TakeWatch(runner::partialSamplesSince, Endpointer(prefs.autoStop), { end ->
            Log.i(TAG, "the dictation ended itself: $end")
            story.stoppedItself()
            stopListening()
        }, main).also { it.start() }
        pill?.copyChip(COPY, emphasized = false)
        show(BubbleState.LISTENING, "Listening")
        applyVisibility()
        Log.i(TAG, "listening")
    }

    /**
     * Stops the take without transcribing it: the words are dropped, nothing reaches
     * the field, and the bubble returns to ready.
     */
    private fun cancelListening() {
        // Without a running capture this does nothing. A take already past stop, in transcription
        // or rewrite, is not canceled here.
        if (!runner.listening) return
        takeWatch?.stop()
        takeWatch = null
        runner.cancel()
        liveTake?.cancel()
        liveTake = null
        closeTake()
        show(BubbleState.READY, TakeNotice.CANCELED)
        // A conscious choice, and worth no notice.
        DictationNotice.clear()
        applyVisibility()
        Log.i(TAG, "dictation canceled by the user")
    }

    private fun stopListening() {
        // Guards against a second stop, for example from the endpointer and a tap in the same
        // turn, since both end up here.
        if (!runner.listening) return
        takeWatch?.stop()
        takeWatch = null
        show(BubbleState.TRANSCRIBING, "Transcribing")
        // The streamed take, if any, is handed to the engine that finishes this take.
        val live = liveTake
        // Cleared before the runner takes it, because closeTake cancels any live take still held
        // here and would otherwise cancel the stream the engine is finishing.
        liveTake = null
        takeStoppedAt = SystemClock.elapsedRealtime()
        runner.stop(engine.pick(), live) { result -> onTake(result) }
    }

    /** the runner owns the shared take flow, so this only does what puts the text where it belongs. */
    private fun onTake(result: TakeResult) {
        when (result) {
            is TakeResult.Words -> {
                TakeTimings.mark(TakeTiming.Stage.DECODE, SystemClock.elapsedRealtime() - takeStoppedAt)
                takeSeconds = result.seconds
                // The learned fixes apply before anything else reads the words.
                val text = CorrectionStore(prefs).apply(result.text)
                // True means the rewrite holds the text. The take stays open until the rewrite's
                // onResult reaches insertAndShow, which closes it. Skipping the rewrite through
                // the chip also ends there, or closes the take in onChip.
                if (rewrite.start(text)) {
                    rewriteStartedAt = SystemClock.elapsedRealtime()
                    // Say that the rewrite is running, or the wait would look like a hang.
                    show(BubbleState.TRANSCRIBING, "Rewriting")
                    pill?.chip(SKIP, visible = true)
                    applyVisibility()
                    Log.i(TAG, BubbleLog.line("rewrite held", text))
                } else {
                    insertAndShow(text, null)
                }
                // Runs on both branches, so the story ends once whether or not a rewrite follows.
                story.ended(result.stats)
            }
            is TakeResult.Refused -> {
                Log.w(TAG, "dropped dictation (${result.rejection})")
                story.ended(result.stats, result.rejection)
                closeTake()
                // A user cancel gets its own sentence. Every other rejection is explained from the
                // take's stats, whether the capture was lost, and the permission.
                val sentence = if (result.rejection == Rejection.CANCELED) TakeNotice.CANCELED
                    else TakeNotice.silent(result.stats, story.captureLost, permissionLost = !hasMic())
                show(BubbleState.READY, sentence)
                // Cancel is the user's own decision and worth no notice; any other drop is.
                if (result.rejection == Rejection.CANCELED) {
                    DictationNotice.clear()
                } else {
                    DictationNotice.said(sentence)
                }
                done()
            }
            is TakeResult.CloudFailed -> {
                Log.w(TAG, "cloud dictation dropped: ${result.sentence}")
                story.ended(result.stats, failed = true)
                closeTake()
                show(BubbleState.READY, result.sentence)
                DictationNotice.said(
                    "The last dictation did not come back from the cloud, so nothing was typed.",
                )
                done()
            }
            is TakeResult.NoEngine -> {
                Log.w(TAG, "no engine: ${result.sentence}")
                story.ended(result.stats, failed = true)
                closeTake()
                show(BubbleState.READY, result.status)
                DictationNotice.said(result.sentence)
                done()
            }
            is TakeResult.Lost -> {
                Log.w(TAG, "the take lost its microphone before it was measured")
                story.lost(result.closed)
                closeTake()
                show(BubbleState.READY, TakeNotice.CAPTURE_LOST)
                DictationNotice.said(TakeNotice.CAPTURE_LOST)
                done()
            }
        }
    }

    /**
     * Inserts the text into the focused field through the accessibility service, or
     * copies it when the service is not connected, then reports the outcome. Only a
     * delivered dictation is remembered; harness text is not.
     */
    private fun insertAndShow(text: String, sentence: String?, delivered: Boolean = true) {
        // Reaching here means the words are out: the take ends.
        closeTake()
        pill?.chip(CANCEL, visible = false)
        sentence?.let { Log.i(TAG, BubbleLog.line(it, text)) }
        // Only delivered text can be copied again from the chip. Harness text clears it, so the
        // chip has nothing to repeat.
        lastText = if (delivered) text else null
        val landed = SystemClock.elapsedRealtime()
        // Text that is not remembered must not stay on the user's clipboard: keep the
        // prior clip so it can be put back.
        val priorClip: PriorClip? = if (!delivered) readClipboard() else null
        val outcome = InmostAccessibilityService.insert(this, text)
        // Restored only when the insert actually copied. A typed insert never touched the
        // clipboard.
        if (priorClip != null && outcome.copied) {
            restoreClipboard(priorClip)
        }
        TakeTimings.mark(TakeTiming.Stage.INSERT, SystemClock.elapsedRealtime() - landed)
        Log.i(TAG, BubbleLog.line("insert → ${outcome.name}", text))
        // The history and the trial count only text that reached the user through the bubble, as
        // HistoryCapture judges the outcome. Harness text never does.
        if (delivered && HistoryCapture.fromBubble(outcome)) {
            history.record(text, seconds = takeSeconds)
            // before the trial starts, so the count lands on the state it was delivered in.
            Delivery.count(this, text, trial.state())
            trial.start()
            DictationNotice.clear()
        } else if (!delivered) {
            DictationNotice.clear()
        } else {
            // It went out, but to the clipboard: the person must be left knowing it is not
            // in the field.
            DictationNotice.said(
                "The last dictation was copied to the clipboard instead of typed.",
            )
        }
        pill?.copyChip(COPY, emphasized = outcome.copied)
        show(
            if (outcome.copied) BubbleState.COPIED else BubbleState.INSERTED,
            outcome.message,
        )
        done()
    }

    /**
     * The last statement of a finished take, every exit: settle the visibility the take
     * may have moved, then stop if this service was only here for that one dictation.
     */
    private fun done() {
        applyVisibility()
        if (oneShot && !prefs.bubble) {
            Log.i(TAG, "one button dictation is finished; stopping")
            stopSelf()
        }
    }

    /** Opens the take in the ledger and marks a dictation in flight. */
    private fun openTake() {
        // Calling this twice is harmless. The ledger and the in-flight mark are opened at most
        // once per take.
        if (takeOpen) return
        takeOpen = true
        ledger.open()
        DictationInFlight.begin()
    }

    private fun closeTake() {
        // The live take is canceled even when no take is open, so a stream left over from a failed
        // start is not kept.
        liveTake?.cancel(); liveTake = null
        if (!takeOpen) return
        takeOpen = false
        mic.onCaptureClosed = null
        ledger.close()
        DictationInFlight.end()
    }

    /**
     * The platform ended the capture: end the take through the normal stop path. Only
     * while actually listening, since the callback can land between takes.
     */
    private fun captureClosed() {
        // The platform callback can land after the take has already stopped. Without this check it
        // would stop a take that is not running.
        if (!runner.listening) return
        story.captureClosed()
        Log.w(TAG, "capture closed on its own; ending the take")
        stopListening()
    }

    /** What the clipboard held before a fallback copy wrote over it. */
    private sealed interface PriorClip {
        object Empty : PriorClip
        data class Text(val value: String) : PriorClip
        object Unreadable : PriorClip
    }

    /**
     * Reads the first item of the primary clip as text. No clipboard, no clip or no text
     * is PriorClip.Empty; a failed read is PriorClip.Unreadable.
     */
    private fun readClipboard(): PriorClip {
        return try {
            // A missing clipboard, no primary clip, or a first item with no text all count as
            // Empty. A clip holding only a URI or an intent is therefore cleared on restore, not
            // kept.
            val cm = getSystemService(ClipboardManager::class.java) ?: return PriorClip.Empty
            val clip = cm.primaryClip ?: return PriorClip.Empty
            if (clip.itemCount <= 0) return PriorClip.Empty
            val item = clip.getItemAt(0)
            when (val text = item?.text) {
                null -> PriorClip.Empty
                else -> PriorClip.Text(text.toString())
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not read the clipboard", e)
            PriorClip.Unreadable
        }
    }

    /** Puts the prior text back, or clears the clipboard when there was none to restore. */
    private fun restoreClipboard(before: PriorClip) {
        try {
            val cm = getSystemService(ClipboardManager::class.java) ?: return
            when (before) {
                is PriorClip.Text -> cm.setPrimaryClip(ClipData.newPlainText("Inmost", before.value))
                // When the prior contents could not be read they cannot be put back either, so the
                // harness text is cleared rather than left behind.
                PriorClip.Empty, PriorClip.Unreadable -> cm.clearPrimaryClip()
            }
        } catch (e: Exception) {
            Log.w(TAG, "could not restore the clipboard", e)
        }
    }

    /** Copies the last delivered dictation again from the pill's copy chip. */
    private fun copyLast() {
        val text = lastText ?: return
        InmostAccessibilityService.copyToClipboard(this, text)
        pill?.copyChip(COPIED, emphasized = true)
        show(BubbleState.COPIED, "Copied")
        Log.i(TAG, "copied ${text.length} characters again from the chip")
    }

    /** Opens Settings at the given page in a new task. */
    private fun openSettings(page: SettingsPage = SettingsPage.Index) {
        Log.i(TAG, "opening settings from the bubble")
        val intent = SettingsActivity.intent(this, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "could not open settings", e)
        }
    }

    private fun openSetup() {
        val intent = Intent(this, BubbleSetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            Log.w(TAG, "could not open setup", e)
        }
    }

    private fun hasMic(): Boolean = BubbleReadiness.of(this).microphone

    private fun show(next: BubbleState, message: String?) {
        state = next
        // Kept so a palette change can repaint the same label.
        lastMessage = message
        pill?.show(next, message)
        // Mirrors the state into the notification.
        say(next, message)
        // Only the latest label timer stays live. Each new state restarts the countdown, and a
        // state other than INSERTED or COPIED cancels it.
        main.removeCallbacks(hideLabel)
        if (next == BubbleState.INSERTED || next == BubbleState.COPIED) {
            // An INSERTED or COPIED label shows for LABEL_MILLIS, 2.5 s, before hideLabel returns
            // the pill to ready.
            main.postDelayed(hideLabel, LABEL_MILLIS)
        }
    }

    private fun ensureChannel() = InmostChannel.ensure(this)

    private fun build(state: BubbleState, message: String?): Notification {
        val openApp = PendingIntent.getActivity(
            this,
            OPEN_REQUEST,
            Intent(this, HomeActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val stop = PendingIntent.getService(
            this,
            STOP_REQUEST,
            Intent(this, BubbleService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // This opens the same activity as openApp, and extras do not make two PendingIntents
        // distinct. The separate request code keeps FLAG_UPDATE_CURRENT from rewriting openApp's
        // intent with the keyboard extra.
        val openKeyboard = PendingIntent.getActivity(
            this,
            KEYBOARD_REQUEST,
            Intent(this, HomeActivity::class.java).putExtra("switchKeyboard", true),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationCompat.Builder(this, InmostChannel.ID)
            .setSmallIcon(R.drawable.ic_stat_inmost)
            .setOngoing(true)
            .setContentIntent(openApp)
            // Opens the app to switch keyboards.
            .addAction(0, "Keyboard", openKeyboard)
            // Turns the bubble off and stops the service.
            .addAction(0, if (pill == null) "Stop" else "Stop bubble", stop)
        return when (state) {
            BubbleState.LISTENING -> builder
                .setContentTitle("Listening")
                .build()
            BubbleState.TRANSCRIBING -> builder
                .setContentTitle("Transcribing")
                .setContentText(message ?: "Working on the last dictation")
                .build()
            BubbleState.READY, BubbleState.INSERTED, BubbleState.COPIED -> builder
                .setContentTitle("Inmost")
                .setContentText(message ?: if (pill == null) "Tap the accessibility button to dictate" else "Tap the bubble to dictate")
                .build()
        }
    }

    private fun startInForeground() {
        ensureChannel()
        val notification = build(BubbleState.READY, null)
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
        )
        posted = notification
    }

    private fun say(state: BubbleState, message: String?) {
        // Nothing is posted before startForeground. A show that ran before that would otherwise
        // post an ongoing notification for a service not yet in the foreground.
        if (posted == null) return
        // The drawer shows the state for a person not looking at the pill.
        notifier.notify(NOTIFICATION_ID, build(state, message))
    }

    companion object {
        const val OWNER = "bubble"
        const val ACTION_TOGGLE = "app.inmost.android.TOGGLE_DICTATION"
        const val ACTION_STOP = "app.inmost.android.STOP_BUBBLE"
        private const val TAG = "InmostBubble"
        /**
         * Each PendingIntent needs its own request code, or two of them with equal intents would
         * share one entry.
         */
        private const val OPEN_REQUEST = 0
        private const val KEYBOARD_REQUEST = 1
        private const val STOP_REQUEST = 2
        private const val LABEL_MILLIS = 2_500L
        // How much of a partial transcript the pill shows while listening.
        private const val LABEL_CHARS = 60
        private const val CANCEL = "✕ Cancel"
        private const val SKIP = "✕ Skip rewrite"
        private const val COPY = "Copy"
        private const val COPIED = "✓ Copied"
        private const val ALLOW = "Allow"
        private const val NOTIFICATION_ID = 7

        /** The live service, if one is running. */
        @Volatile
        private var instance: BubbleService? = null

        /** Whether a service showing the bubble is running. */
        @Volatile
        var running: Boolean = false
            private set

        /**
         * Turns the bubble on and starts the service, asking for consent or setup first
         * when either is missing.
         */
        fun start(context: Context) {
            val prefs = AppPrefs(SharedPrefsStore(context))
            if (!prefs.bubbleDisclosure) {
                return askDisclosure(context)
            }
            // The setting is turned on before the readiness check, so once setup is finished,
            // ensure() can start the service without asking again.
            setBubble(prefs, on = true)
            if (!BubbleReadiness.of(context).ready) return askForSetup(context)
            ContextCompat.startForegroundService(context, Intent(context, BubbleService::class.java))
        }

        private fun askDisclosure(context: Context) {
            try {
                context.startActivity(
                    Intent(context, BubbleDisclosureActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                Log.w(TAG, "could not open the disclosure", e)
            }
        }

        private fun askForSetup(context: Context) {
            try {
                context.startActivity(
                    Intent(context, BubbleSetupActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            } catch (e: Exception) {
                Log.w(TAG, "could not open setup for the microphone", e)
            }
        }

        /**
         * Starts the service when the bubble is on, consented to and ready but not
         * running. Returns whether it started it; it never switches the bubble on.
         */
        fun ensure(context: Context): Boolean {
            val prefs = AppPrefs(SharedPrefsStore(context))
            if (!prefs.bubble) return false
            if (!prefs.bubbleDisclosure) return false
            // A live instance means the service is already up. This returns false without starting
            // a second one.
            if (instance != null) return false
            if (!BubbleReadiness.of(context).ready) return false
            ContextCompat.startForegroundService(context, Intent(context, BubbleService::class.java))
            return true
        }

        /** Turns the bubble off in settings and stops the service. */
        fun stop(context: Context) {
            setBubble(AppPrefs(SharedPrefsStore(context)), on = false)
            context.stopService(Intent(context, BubbleService::class.java))
        }

        /**
         * Presses the dictation control: a running service takes the press, otherwise
         * the service is started for it.
         */
        fun toggle(context: Context) {
            val prefs = AppPrefs(SharedPrefsStore(context))
            if (!prefs.bubbleDisclosure) return askDisclosure(context)
            val live = instance
            // A running service takes the press directly, without going through onStartCommand and
            // its consent check.
            if (live != null) {
                return live.pressed()
            }
            // Readiness is checked only when the service is not running. The running service
            // checked it when it was created.
            if (!BubbleReadiness.of(context).ready) return askForSetup(context)
            ContextCompat.startForegroundService(
                context,
                Intent(context, BubbleService::class.java).setAction(ACTION_TOGGLE),
            )
        }

        /** Stores whether the user wants the bubble on. */
        private fun setBubble(prefs: AppPrefs, on: Boolean) {
            prefs.bubble = on
        }
    }
}
