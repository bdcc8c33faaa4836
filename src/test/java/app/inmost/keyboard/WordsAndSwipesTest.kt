/*
 * Exercises typing, swiping and the suggestion strip of the keyboard service by dispatching
 * synthetic touch events to its key area. bind() builds the service once per test and rebinds it
 * to a fresh sentence-capitalised field on each call. It lays out the keys and waits for the
 * frequency prior so that completions exist. tap() and swipe() take key centres from the laid-out
 * bounds. swipe() then polls the main looper until the field changes, because decoding answers
 * later. The tests cover swipes at a field's start and mid-sentence, warm-up packs, completions,
 * corrections at the caret, fixes learned from repeated edits, the opt-in swipe diary and what the
 * Keyboard settings card reports.
 */
package app.inmost.keyboard

import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.inmost.accounts.tap
import app.inmost.accounts.texts
import app.inmost.nextword.FrequencyPrior
import app.inmost.settings.AppPrefs
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SettingsPage
import app.inmost.settings.SharedPrefsStore
import app.inmost.swipe.SwipeStore
import app.inmost.warmup.WarmupCapture
import app.inmost.warmup.WarmupPack
import app.inmost.warmup.WarmupSession
import app.inmost.words.Spellings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WordsAndSwipesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(SharedPrefsStore(app))
    private lateinit var ime: InmostIme
    private lateinit var field: EditText
    private lateinit var board: View

    /** Binds the keyboard to a sentence field the way the system does, and lays out its keys. */
    private fun bind(text: String = "") {
        // Every bind uses the full layout. The field capitalises sentences, which is why a swipe
        // into an empty field lands as "Hello ".
        prefs.layout = LayoutStyle.FULL
        field = EditText(app).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setText(text); setSelection(text.length)
        }
        // The service is created only on the first bind. Later binds reuse it, so learned words
        // and fixes carry across binds within one test, which anEditMadeTwiceAfterATakeBecomesAFix
        // relies on.
        if (!::ime.isInitialized) ime = Robolectric.buildService(InmostIme::class.java).create().get()
        board = ime.bindTo(field).apply { layOut() }
        // waitFor gives up silently after about 2 s (200 rounds of 10 ms), so a prior that never
        // loads shows up as empty strips later.
        waitFor { FrequencyPrior.ready().size > 0 }
    }

    private fun key(label: String) = ime.key(label)
    private fun chips() = (0 until ime.stripRow.childCount).map { ime.stripRow.getChildAt(it) as TextView }
    private fun strip() = chips().map { it.text.toString() }
    private fun text() = field.text.toString()

    private fun touch(action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are both now, with no meta state; the !! assumes bind() has
        // already run, so keyArea exists.
        ime.keyArea!!.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun tap(vararg labels: String) = labels.forEach {
        val k = key(it)
        // A key spanning left 0 to right 100 is touched at x 50; down and up at the same point
        // read as a tap, not a swipe.
        touch(MotionEvent.ACTION_DOWN, (k.left + k.right) / 2f, (k.top + k.bottom) / 2f)
        touch(MotionEvent.ACTION_UP, (k.left + k.right) / 2f, (k.top + k.bottom) / 2f)
    }

    /**
     * Each character is looked up as a key label, and SPACE then ends the word so it is committed
     * and judged.
     */
    private fun typed(word: String) { tap(*word.map { "$it" }.toTypedArray()); tap("SPACE") }

    /** A finger drawn from key to key through [word]'s letters; waits for the decoded words. */
    private fun swipe(word: String) {
        val before = text()
        val at = word.map { key("$it").let { k -> (k.left + k.right) / 2f to (k.top + k.bottom) / 2f } }
        touch(MotionEvent.ACTION_DOWN, at[0].first, at[0].second)
        // Each pair of neighbouring letters gets 8 interpolated MOVE points. From (50, 40) to
        // (150, 40) that gives x = 62.5, 75 … 150. A doubled letter such as the "ll" in "hello"
        // gives 8 points on the same spot.
        for ((a, b) in at.zipWithNext()) for (i in 1..8) {
            touch(MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * i / 8, a.second + (b.second - a.second) * i / 8)
        }
        touch(MotionEvent.ACTION_UP, at.last().first, at.last().second)
        // Stops sleeping as soon as the text differs from before. After 2 s it falls through
        // without failing, leaving the assertions to report it.
        repeat(200) { if (text() == before) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
    }

    /**
     * Unlike swipe's loop, this one does not idle the looper, so it only waits for work that
     * finishes off the main thread.
     */
    private fun waitFor(done: () -> Boolean) = repeat(200) { if (!done()) Thread.sleep(10) }

    @Test
    fun aSwipeTypesItsWordAndAChipReplacesItAndThePicksTeachTheStore() {
        bind()
        swipe("hello")
        // The swipe must have repainted part of the key area, which shows the trail was drawn.
        assertFalse(ime.keyArea!!.lastRepaint.isEmpty)
        assertEquals("Hello ", text())
        val chip = chips().first()
        // Picking a chip replaces the swiped word with the chip's text and keeps the trailing
        // space.
        chip.performClick()
        assertEquals("${chip.text} ", text())
        ime.onFinishInputView(true)
        val store = SwipeStore.of(app.filesDir)
        assertEquals(2, store.summary().swipes)
        // The store's file may be written after the call returns, so the test waits for it before
        // asserting.
        waitFor { File(app.filesDir, SwipeStore.FILE).isFile }
        assertTrue(File(app.filesDir, SwipeStore.FILE).isFile)
    }

    @Test
    fun aWellDrawnWordComesOutMidSentenceAsAtAFieldsStart() {
        val words = listOf("the", "great", "dinner", "last", "night", "think", "world", "there",
            "need", "forget", "report", "morning", "please", "time", "because")
        // Each word is swiped twice, once into an empty field and once after "We had ". The prefix
        // is cut and the result lowercased so that the capital at the start doesn't count, and
        // each word must yield the pair [word, word].
        val typed = words.map { word ->
            listOf("", "We had ").map { before -> bind(before); swipe(word); text().removePrefix(before).trim().lowercase() }
        }
        assertEquals(words.map { listOf(it, it) }, typed)
    }

    @Test
    fun aWarmUpPackIsSwipedToItsEnd() {
        val pack = WarmupPack.of(app, "work")
        prefs.warmupFlavour = "work"
        prefs.warmupSession = WarmupSession.begin(pack, 0).snapshot()
        bind()
        // Restores the session from prefs each round and swipes its target. Once the pack is done,
        // restore yields null and the remaining rounds do nothing.
        repeat(200) { WarmupSession.restore(prefs.warmupSession, pack)?.let { swipe(it.target!!) } }
        assertTrue(ime.status.text.startsWith("Warm-up done"))
        // The Keyboard card says what the warm-up kept, and its button deletes it.
        val lines = File(app.filesDir, WarmupCapture.FILE).readLines().size
        val card = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.intent(app, SettingsPage.Keyboard)).setup().get()
        assertTrue(card.texts.any { it.startsWith("Warm-up swipes kept: $lines, ") })
        card.tap("Delete my warm-up swipes")
        assertFalse(File(app.filesDir, WarmupCapture.FILE).exists())
        assertTrue("No warm-up swipes are kept." in card.texts)
    }

    @Test
    fun theStripCompletesNextWordsAndForgetsALearnedWord() {
        bind()
        // At a sentence start the completions for "th" are capitalised, so every chip starts with
        // "Th".
        tap("t", "h")
        assertTrue(strip().isNotEmpty() && strip().all { it.startsWith("Th") })
        chips().first { it.text == "The" }.performClick()
        assertEquals("The ", text())
        assertTrue(strip().isNotEmpty())
        // An unknown word typed twice is then offered as a completion for "zo", and a long press
        // on that chip forgets it and says so on the status.
        typed("zorbly"); typed("zorbly")
        tap("z", "o")
        chips().first { it.text == "zorbly" }.performLongClick()
        assertFalse("zorbly" in ime.lexicon.words())
        assertEquals("Forgot \"zorbly\"", ime.status.text.toString())
    }

    @Test
    fun theWordAtTheCaretIsOfferedItsCorrections() {
        bind("I saw teh cat")
        // The caret is moved inside "teh" (between "e" and "h"). onUpdateSelection is called by
        // hand because nothing here reports the move to the keyboard.
        field.setSelection(8)
        ime.onUpdateSelection(13, 13, 8, 8, -1, -1)
        chips().first { it.text == "the" }.performClick()
        assertEquals("I saw the cat", text())
    }

    @Test
    fun betweenWordsCorrectionsAreOfferedForTheWordJustEnded() {
        prefs.suggestionWhat = SuggestionMode.CORRECTIONS.id
        bind("See you ")
        // In corrections mode, the space that ends "tomorow" leaves a chip for it, and picking the
        // chip replaces the ended word while keeping the space.
        typed("tomorow")
        chips().first { it.text == "tomorrow" }.performClick()
        assertEquals("See you tomorrow ", text())
    }

    @Test
    fun anEditMadeTwiceAfterATakeBecomesAFix() {
        // Both takes end in "tmrw", so 4 backspaces erase it ("see you tmrw": 12 − 8; "ok tmrw": 7
        // − 3) before "tomorrow" is typed. The same edit after two different takes becomes one
        // fix.
        for (take in listOf("see you tmrw", "ok tmrw")) {
            bind()
            ime.insert(take)
            repeat(take.length - take.indexOf("tmrw")) { tap("BACKSPACE") }
            tap("t", "o", "m", "o", "r", "r", "o", "w")
            ime.onFinishInputView(true)
        }
        bind("see you ")
        assertTrue(ime.status.text.endsWith("1 fix"))
        // The learned fix maps "tmrw " to "tomorrow ", trailing space kept.
        assertEquals("tomorrow ", ime.corrections.apply("tmrw "))
        typed("zorbly"); typed("zorbly")
        assertTrue(Spellings.of(prefs).containsAll(listOf("zorbly", "tomorrow")))
        // Tapping the status lists the fixes followed by Done. Tapping the first one removes that
        // fix, leaving none.
        ime.status.performClick()
        assertEquals(listOf("tmrw → tomorrow", "Done"), strip())
        chips().first().performClick()
        assertEquals(0, ime.corrections.count())
    }

    @Test
    fun theDiaryIsOptInAndTheWarmUpScoresEachSwipe() {
        val diary = File(app.filesDir, "swipe-diary.jsonl")
        bind()
        swipe("hello")
        // The diary is off until swipeDiary is set, so the first swipe leaves no file.
        assertFalse(diary.exists())
        prefs.swipeDiary = true
        swipe("world")
        swipe("hello")
        // Only the swipes made after the switch is on are written, and the first line written
        // carries the "kept" label.
        assertTrue(diary.readLines()[0].contains("\"label\":\"kept\""))

        val pack = WarmupPack.of(app, "work")
        prefs.warmupFlavour = "work"
        prefs.warmupSession = WarmupSession.begin(pack, 0).snapshot()
        val target = WarmupSession.restore(prefs.warmupSession, pack)!!.target!!
        bind()
        assertTrue(ime.status.text.startsWith("Swipe \"$target\""))
        swipe(target)
        // done + wrong is 1 whether or not the swipe decoded to the target: each swipe is scored
        // once, right or wrong.
        assertEquals(1, WarmupSession.restore(prefs.warmupSession, pack)!!.let { it.done + it.wrong })
        assertTrue(File(app.filesDir, WarmupCapture.FILE).readText().contains("\"prompt\":\"$target\""))
    }
}
