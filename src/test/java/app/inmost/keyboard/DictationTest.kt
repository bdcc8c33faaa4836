/*
 * Robolectric tests of dictation through the keyboard, checking the field, History, clipboard,
 * trial, free-word, post-insertion and timing stores. Each test binds a new InmostIme to an
 * EditText and drives the mic key, the bar controls and the status line. bind() also has Phone
 * speak half a second of quiet, a second of voice, then quiet, which every take in that binding
 * hears. Takes run off the main thread, so until() alternates real sleeps with main-looper time.
 * heardTheVoice waits for the mic's partial samples to reach VOICE, and take() starts a take,
 * waits, stops it and waits out "Transcribing".
 */
package app.inmost.keyboard

import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import app.inmost.billing.PurchaseActivity
import app.inmost.bubble.Phone
import app.inmost.cloud.wav
import app.inmost.dictation.MicOwner
import app.inmost.dictation.TakeTiming
import app.inmost.dictation.TakeTimings
import app.inmost.dictation.TakeWatch
import app.inmost.dictation.VoiceMeter
import app.inmost.engines.ModelStore
import app.inmost.engines.Models
import app.inmost.engines.install
import app.inmost.record.History
import app.inmost.record.PostInsertion
import app.inmost.record.PostInsertionStore
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.trial.FileTrialStore
import app.inmost.trial.FreeWords
import app.inmost.trial.Trial
import app.inmost.trial.TrialLedger
import app.inmost.trial.TrialState
import app.inmost.words.CorrectionStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DictationTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = SharedPrefsStore(app)
    private val prefs = AppPrefs(store)
    private lateinit var ime: InmostIme
    private lateinit var field: EditText

    /**
     * Binds the keyboard to a text field holding [text], as the system does, and shows it in a window;
     * the mic hears half a second of quiet, a second of voice, then quiet.
     */
    private fun bind(text: String = "", style: LayoutStyle = LayoutStyle.FULL) {
        // Stored before the service is created, so the keyboard starts in this layout.
        prefs.layout = style
        // Queued afresh on each bind, so a test that binds twice hears the same audio again.
        Phone.speak(wav(-0.5, 1.0))
        field = EditText(app).apply {
            // The caret sits at the end, so an insertion lands after the existing text; sentence
            // caps are on.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES; setText(text); setSelection(text.length)
        }
        ime = Robolectric.buildService(InmostIme::class.java).create().get()
        // Shown in a window so View.tap reaches the status line through the window's root, as a
        // finger would.
        ime.bindTo(field).inWindow()
    }

    /**
     * Searches the bar row from its second child by content description; first throws if nothing
     * matches, so calling it also asserts that the control is there.
     */
    private fun control(said: String) = ime.barRow!!.let { r -> (1 until r.childCount).map(r::getChildAt) }
        .first { it.contentDescription == said }
    private fun key(label: String) = ime.key(label)
    /** What the status line says, when it shows. */
    private fun status() = ime.status.takeIf { it.isShown }?.text?.toString()
    /**
     * Runs the main-looper tasks due within ms of its clock; with 0 it runs only those due now.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Lets the take's threads run while the main looper's clock moves [ms] a turn, until [done]. */
    private fun until(ms: Long = 0, done: () -> Boolean) {
        // Checks done before each wait, so a condition already met costs nothing; 500 turns of at
        // least 20 ms give the take's threads ten seconds or more of real time before the test
        // fails.
        repeat(500) { if (done()) return; Thread.sleep(20); idle(ms) }
        fail("timed out")
    }

    /**
     * Done once the mic has captured at least VOICE samples, which covers the quiet lead-in and
     * all of the voice.
     */
    private fun heardTheVoice() = until { MicOwner.of(app).partialSamples().size >= VOICE }

    /** A take stopped by a tap on the mic once it heard the voice. */
    private fun take() {
        // The first tap starts a take and the second, after the voice, stops it; the wait then
        // lasts until the status line no longer says "Transcribing".
        ime.micKey!!.performClick()
        heardTheVoice()
        ime.micKey!!.performClick()
        until { status() != "Transcribing" }
    }

    @Test
    fun aTakeShowsLiveWordsStopsOnSilenceAndLandsAtTheCaret() {
        bind(text = "Note: ")
        // Before any take, the strip shows word completions.
        assertEquals(Strip.WORDS, ime.stripShowing)
        // The bar's Microphone control starts a take as the mic key does, and the key becomes the
        // stop key.
        control("Microphone").performClick()
        assertEquals(BAR_LISTENING, status())
        assertEquals(STOP_DESCRIPTION, ime.micKey!!.contentDescription)
        // Asserts only that a cancel control appears while listening.
        control(CANCEL_DESCRIPTION)
        heardTheVoice()
        idle(VoiceMeter.TICK_MS)
        // One meter tick after the voice, the mic key grows with the level.
        assertTrue(ime.micKey!!.scaleX > 1f)
        until { status() != BAR_LISTENING }
        // The first status after the listening line holds the live words, which the final text
        // must begin with.
        val live = status()
        // Each turn moves the clock by TakeWatch.POLL_MS, so the silence watch can end the take
        // without a stop tap.
        until(TakeWatch.POLL_MS) { !ime.dictating }
        until { status() != "Transcribing" }
        // Reports the caret moving from 6, just after "Note: ", to the field's end, as the system
        // would after the insertion; -1 means there is no composing span.
        ime.onUpdateSelection(6, 6, field.length(), field.length(), -1, -1)
        val said = History(store).entries.single().text
        assertEquals("Note: $said", field.text.toString())
        assertTrue(said.startsWith(live!!))
        // After insertion the status line offers copying, and tapping it puts the words on the
        // clipboard marked sensitive.
        assertTrue(ime.status.contentDescription.endsWith("Tap to copy"))
        ime.status.tap()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals(said, clip.getItemAt(0).text)
        assertTrue(clip.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
        // A take records the trial's first use.
        assertNotNull(FileTrialStore(store, app.filesDir).firstUse)
    }

    @Test
    fun aCanceledTakeTypesNothing() {
        bind(style = LayoutStyle.SIMPLE)
        ime.micKey!!.performClick()
        heardTheVoice()
        // Canceling in mid-take types nothing and says so.
        control(CANCEL_DESCRIPTION).performClick()
        assertEquals("Canceled. Nothing was typed.", status())
        ime.micKey!!.performClick()
        heardTheVoice()
        // A status tap while listening stops the take and releases the mic without typing.
        ime.status.tap()
        assertFalse(ime.dictating || MicOwner.of(app).held())
        // Ten seconds of looper time let any late insertion run before the field is checked.
        idle(10_000)
        assertEquals("", field.text.toString())
        assertTrue(History(store).entries.isEmpty())
    }

    @Test
    fun waitForInsertHoldsTheWordsUntilTappedOrDropped() {
        // PREVIEW holds the words in ime.held and the status line rather than in the field.
        prefs.imeMode = ImeMode.PREVIEW
        bind()
        take()
        val said = ime.held!!.text
        assertEquals(said, status())
        assertEquals("", field.text.toString())
        ime.status.tap()
        assertEquals(said, field.text.toString())
        take()
        assertNotNull(ime.held)
        // Leaving the field drops the held words; only the first take, tapped in, remains.
        ime.onFinishInputView(true)
        assertNull(ime.held)
        assertEquals(said, field.text.toString())
    }

    @Test
    fun withTheFreeWordsSpentTheMicRefusesAndOffersTheBuyScreen() {
        // Thirty days in milliseconds is 30 × 86,400,000.
        val monthAgo = System.currentTimeMillis() - 30L * 86_400_000
        Trial(TrialLedger(FileTrialStore(store, app.filesDir)), { monthAgo }, { false }).start()
        // Leaves room for exactly one more free word this week; after the take, spent reads
        // PER_WEEK.
        FreeWords(store).record("word ".repeat(FreeWords.PER_WEEK - 1), TrialState.Free)
        bind()
        take()
        assertEquals(FreeWords.PER_WEEK, FreeWords(store).spent())
        // A space brings the completions back to the strip.
        key("SPACE").performClick()
        // With the week spent the mic doesn't start, the status line gives the refusal, and
        // tapping it opens PurchaseActivity.
        ime.micKey!!.performClick()
        assertFalse(ime.dictating)
        assertEquals(FreeWords(store).refusal(TrialState.Free), status())
        ime.status.tap()
        assertEquals(PurchaseActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun theMinuteAfterATakeCountsTypingAndSwitchingAndEditsAreWatched() {
        bind()
        take()
        val said = field.text.toString()
        // Deletes the whole insertion key by key, then types "see", which sentence caps turn into
        // "See".
        repeat(said.length) { key("BACKSPACE").performClick() }
        listOf("s", "e", "e").forEach { key(it).performClick() }
        // Reports the caret after the three typed letters.
        ime.onUpdateSelection(0, 0, 3, 3, -1, -1)
        ime.onFinishInputView(true)
        // Leaving the field and then a minute of looper time close the watch after the take, so
        // its totals are saved.
        idle(60_000)
        assertEquals(PostInsertion.Totals(1, 3, 1, 1), PostInsertionStore(app).totals())
        // The watched fix starts with the heard words without their final period, then a tab,
        // "See", a tab and 1.
        assertTrue(prefs.watchedFixes.startsWith("${said.trimEnd('.')}\tSee\t1"))
    }

    @Test
    fun aModelPickedWhileTheKeyboardStaysUpHearsTheNextTake() {
        bind()
        take()
        // A model is installed and picked while the keyboard stays bound; the newest history
        // entry, first in the list, shows that the next take used it.
        ModelStore.of(app).install(Models.base, "base 0\n")
        prefs.model = Models.base.id
        take()
        assertEquals("base", History(store).entries.first().text)
    }

    @Test
    fun aLearnedFixIsInTheFieldTheLineTheClipboardAndHistoryAlike() {
        bind()
        take()
        val heard = field.text.toString()
        // Teaches a fix from the heard words, without their period, to "team"; a new binding then
        // hears the same audio again.
        CorrectionStore(prefs).teach(heard.trimEnd('.'), "team")
        bind()
        take()
        val fixed = field.text.toString()
        assertNotEquals(heard, fixed)
        // The fixed words are the same in the field, the status line, the clipboard and history.
        assertEquals(fixed, status())
        ime.status.tap()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(listOf(fixed, fixed), listOf(clip, History(store).entries.first().text))
    }

    @Test
    fun aKeyboardTakeTimesItsStages() {
        bind()
        take()
        // A keyboard take records three stages: mic, decode and insert.
        assertEquals(setOf(TakeTiming.Stage.MIC, TakeTiming.Stage.DECODE, TakeTiming.Stage.INSERT),
            TakeTimings.last(app)!!.stages.keys)
    }

    @Test
    fun theNextTakesListeningLineTakesTheLaneFromTheRewriteChip() {
        // With rewrite on and its libraries and model in place, a finished take shows the rewrite
        // chip in the strip.
        prefs.rewrite = true
        app.rewriteReady()
        bind()
        take()
        assertEquals(Strip.REWRITE, ime.stripShowing)
        // The next take's listening line replaces the chip, and a status tap stops that take.
        ime.micKey!!.performClick()
        assertEquals(BAR_LISTENING, status())
        ime.status.tap()
        assertFalse(ime.dictating)
    }

    @Test
    fun aTakeAfterAWordLandsAfterASpace() {
        bind(text = "see you then")
        take()
        // The field ends in a word, so the take is inserted after one space.
        assertEquals("see you then ${History(store).entries.single().text}", field.text.toString())
    }

    private companion object {
        /** Samples of quiet and voice the mic hears before its quiet. */
        const val VOICE = 24_000
    }
}
