/*
 * Robolectric tests that drive the home screen and the disclosure, bubble setup and history
 * screens much as a user would. Each test finds a shown text, clicks its nearest clickable
 * ancestor, then checks the started intent, the requested permission, the clipboard or a stored
 * preference. The test's AppPrefs and History sit on SharedPrefsStore over the same application as
 * the activities. What a test records there is what a newly built screen reads, and what a screen
 * saves is what the test asserts. ready() grants the microphone and the overlay, so a test that
 * needs the setup steps builds its home screen before calling it.
 */
package app.inmost.home

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.inmost.bubble.BubbleService
import app.inmost.insertion.DebugFieldActivity
import app.inmost.engines.DownloadOutcome
import app.inmost.engines.ModelStore
import app.inmost.engines.Models
import app.inmost.record.DictationNotice
import app.inmost.record.History
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.streak.Streak
import app.inmost.trial.Delivery
import app.inmost.trial.TrialState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(SharedPrefsStore(app))
    private val history = History(SharedPrefsStore(app))

    /**
     * DictationNotice is reached statically rather than through an activity, so a notice said in
     * one test would otherwise still show on the next test's home screen.
     */
    @After
    fun forgetNotice() = DictationNotice.clear()

    /**
     * Walks depth-first with each root before its children, so text order follows the layout; a
     * view that isn't a ViewGroup yields only itself. A layout holding two TextViews gives the
     * layout, then the first text, then the second.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * isShown needs the view and every ancestor to be visible, so texts in hidden sections are
     * left out; buttons are TextViews too, so their labels appear.
     */
    private fun Activity.shown(): List<String> = views(window.decorView)
        .filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }

    /** Taps what shows [said], as a finger would: the nearest view that takes the tap. */
    private fun Activity.tap(said: String) = views(window.decorView)
        .first { it.isShown && ((it as? TextView)?.text?.toString() == said || it.contentDescription == said) }
        .let { found -> generateSequence(found) { it.parent as? View }.first { it.hasOnClickListeners() } }
        .performClick()

    /**
     * Each call takes one intent off Robolectric's record of started activities, so repeated calls
     * read them in the order they were started.
     */
    private fun Activity.next(): Intent = shadowOf(this).nextStartedActivity

    /**
     * Grants what the microphone and bubble steps wait on; the keyboard step is left as it is,
     * which is why the setup test still taps "Set up" afterwards.
     */
    private fun ready() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Builds a new HomeActivity through create, start and resume on each call, so it reads
     * preferences and history as they stand; tests build another after changing state rather than
     * reuse an old one.
     */
    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    @Test
    fun homeShowsStatusStepStreakStatisticsAndLastTake() {
        // The four words of this text give the expected "4 of 100 words today".
        Delivery.count(app, "call me back soon", TrialState.Trial(14))
        history.record("call me back soon", seconds = 3)
        DictationNotice.said("Microphone stopped")

        // While a setup step is open it leads, and the status line and statistics wait.
        val first = home().shown()
        assertTrue(first.containsAll(listOf("4 of 100 words today", "Allow the microphone", "call me back soon")))
        assertFalse(first.contains("Microphone stopped") || first.contains("Statistics"))

        ready()
        val shown = home().shown()
        assertTrue(shown.containsAll(listOf("Microphone stopped", "Statistics", "Your last dictation", "call me back soon")))
        assertFalse(shown.contains("Allow the microphone"))
    }

    @Test
    fun setupStepsAskInOrderAndAct() {
        // Fresh preferences hold no disclosure and no microphone permission, so the microphone
        // step comes first.
        val home = home()
        // The microphone is asked for only after the disclosure.
        home.tap("Allow the microphone")
        assertEquals(BubbleDisclosureActivity::class.java.name, home.next().component!!.className)
        // Sets the flag the disclosure screen stores on accept, so the next tap goes on to the
        // permission request.
        prefs.bubbleDisclosure = true
        home.tap("Allow the microphone")
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO),
            shadowOf(home).lastRequestedPermission.requestedPermissions.toList())

        // With the microphone allowed, turning the bubble on asks for the overlay first.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // A new home screen sees the granted microphone; without the overlay permission, the
        // bubble control opens bubble setup and still stores the bubble as on.
        home().tap(HomeRules.bubbleControl(false))
        // The home screen built on the line above was not kept, so the started activity is read
        // from the application's record.
        assertEquals(BubbleSetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(prefs.bubble)
        val setup = Robolectric.buildActivity(BubbleSetupActivity::class.java).setup().get()
        // Setup's button sends the user to the system's overlay permission page.
        setup.tap("Open Inmost's page in Settings")
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, setup.next().action)

        ready()
        val done = home()
        // "Set up" is tapped first so that the keyboard step can be found and tapped.
        done.tap("Set up")
        done.tap("Turn on the keyboard")
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, done.next().action)
        // With both permissions granted, the bubble control starts BubbleService instead of
        // opening setup.
        done.tap(HomeRules.bubbleControl(false))
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun historyListsNewestFirstCopiesForgetsAndClears() {
        // Recorded one hour earlier (3,600,000 ms), so the entries differ in time and the
        // newest-first order can be checked.
        history.record("first words", seconds = 2, at = System.currentTimeMillis() - 3_600_000)
        history.record("second words", seconds = 2)
        ready()
        val home = home()
        home.tap("History")
        // The intent the home screen started is handed to the history screen, so the history
        // screen gets whatever the home screen put in it.
        val screen = Robolectric.buildActivity(HistoryActivity::class.java, home.next()).setup().get()
        // Both entries end in "words", which keeps only the rows and drops the screen's other
        // texts.
        val rows = screen.shown().filter { it.endsWith("words") }
        assertEquals(listOf("second words", "first words"), rows)

        screen.tap("first words")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("first words", clip.getItemAt(0).text.toString())
        assertTrue(screen.shown().contains("Copied"))

        // Rows run newest first, so the last delete button in tree order belongs to "first words".
        views(screen.window.decorView).filter { it.contentDescription == "Delete this dictation" }.last().performClick()
        assertEquals(listOf("second words"), history.entries.map { it.text })
        // The tally follows the list, so two takes become one.
        assertEquals(1, history.tally.takes)

        screen.tap(HomeRules.CLEAR_ALL)
        assertTrue(screen.shown().contains(HomeRules.clearAsk(1)))
        // Confirming with the label built for one entry empties the list and sets the tally's
        // takes to 0.
        screen.tap(HomeRules.clearDelete(1))
        assertTrue(history.entries.isEmpty())
        assertEquals(0, history.tally.takes)
        assertTrue(screen.shown().contains("Nothing yet."))
        // Lets work posted to the main looper run before a new home screen checks that its
        // last-dictation card went with the history.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(home().shown().contains("Your last dictation"))
    }

    @Test
    fun consentTurnsTheBubbleOnOrStopsItAndSetupActs() {
        ready()
        // Accepting stores consent, turns the bubble on, starts BubbleService and finishes the
        // screen.
        val agree = Robolectric.buildActivity(BubbleDisclosureActivity::class.java).setup().get()
        agree.tap(BubbleDisclosure.ACCEPT)
        assertTrue(prefs.bubbleDisclosure && prefs.bubble)
        assertEquals(BubbleService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(agree.isFinishing)

        val setup = Robolectric.buildActivity(BubbleSetupActivity::class.java).setup().get()
        // Bubble setup's test-field button opens DebugFieldActivity.
        setup.tap("Open a test field")
        assertEquals(DebugFieldActivity::class.java.name, setup.next().component!!.className)

        val refuse = Robolectric.buildActivity(BubbleDisclosureActivity::class.java).setup().get()
        // Declining clears both consent and the bubble, and records that the user said no.
        refuse.tap(BubbleDisclosure.DECLINE)
        assertFalse(prefs.bubbleDisclosure || prefs.bubble)
        assertTrue(prefs.bubbleDisclosureDeclined)
    }

    @Test
    fun firstRunOfferDownloadsAndSaysWhyItStopped() {
        StandIn.start()
        ready()
        val home = home()
        // Found by its "Download " prefix, so the test doesn't rest on which model the offer
        // names.
        val offer = home.shown().first { it.startsWith("Download ") }
        home.tap(offer)
        // The catalogue's pinned files are not on the stand-in host, so the download ends and says why.
        val deadline = System.currentTimeMillis() + 30_000
        // Each turn moves the main looper's clock 200 ms so posted updates reach the screen, then
        // sleeps 50 ms of real time for the download's own thread; after 30 s of real time it
        // stops and leaves the assertion to fail.
        while (home.shown().none { it.endsWith("Inmost still uses Whisper Tiny English.") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200))
            Thread.sleep(50)
        }
        assertTrue(home.shown().any { it.endsWith("Inmost still uses Whisper Tiny English.") })
        // After the download stops, the device model stays the bundled one.
        assertEquals(Models.BUNDLED_ID, Models.deviceOf(prefs, ModelStore.of(app)).id)
    }

    @Test
    fun aFinishedFirstRunDownloadSwitchesTheModel() {
        var picked: String? = null
        // The fetch lambda reports full progress and returns Ready at once, so start() is done
        // before it returns: the picked id has already arrived and running is false.
        val download = FirstRunDownload({ picked = it }) { model, onProgress, _ ->
            onProgress(1f)
            DownloadOutcome.Ready(app.filesDir.resolve(model.id))
        }
        download.start()
        assertEquals(FirstRunModel.ID, picked)
        assertFalse(download.running)
    }

    @Test
    fun streakLineJoinsTheRunAndTodaysWords() {
        // Days 8, 9 and 10 with 100, 120 and 40 words, day 10 being today, are expected to read as
        // a 2 day streak with 40 of 100 words today.
        assertEquals("2 day streak · 40 of 100 words today",
            Streak.line(mapOf(8L to 100, 9L to 120, 10L to 40), 10))
    }
}
