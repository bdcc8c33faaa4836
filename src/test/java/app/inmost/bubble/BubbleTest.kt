/*
 * Exercises the floating bubble on the simulated phone that Phone sets up. The tests start
 * BubbleService from the intents the app itself sends and check its foreground notification as a
 * take moves through its stages. They type dictation into another app's focused field, and cover
 * the cancel and stopped-rewrite paths, the accessibility button, placement clear of the field and
 * the keyboard, the copy and settings gestures, fallback insertion, and the notice for a lost
 * take. Every service started is kept in running and destroyed after each test, before
 * Phone.reset.
 */
package app.inmost.bubble

import android.Manifest
import android.accessibilityservice.AccessibilityButtonController
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Point
import android.graphics.Rect
import android.os.Looper
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import android.widget.Button
import android.widget.EditText
import app.inmost.bubble.Phone.app
import app.inmost.bubble.Phone.prefs
import app.inmost.cloud.wav
import app.inmost.engines.EngineReady
import app.inmost.dictation.TakeLedger
import app.inmost.home.BubbleSetupActivity
import app.inmost.insertion.DebugFieldActivity
import app.inmost.keyboard.rewriteReady
import app.inmost.record.DictationNotice
import app.inmost.record.History
import app.inmost.rewrite.LlamaRuntime
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SharedPrefsStore
import app.inmost.trial.FileTrialStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class BubbleTest {
    /**
     * The services to destroy after the test. Its size also gives each start its own startId.
     */
    private val running = mutableListOf<ServiceController<BubbleService>>()

    @Before
    fun phone() = Phone.allow()

    @After
    fun off() {
        running.forEach { it.destroy() }
        Phone.reset()
    }

    /** Starts the bubble service the way [intent] asks the system to. */
    private fun bubble(intent: Intent = shadowOf(app).nextStartedService): BubbleService {
        assertEquals(BubbleService::class.java.name, intent.component!!.className)
        // The startId is the count after adding this controller, so successive starts get 1, 2 and
        // so on.
        return Robolectric.buildService(BubbleService::class.java, intent).also { running += it }
            .create().startCommand(0, running.size).get()
    }

    /**
     * Id 7 is the same id the first test checks as the service's foreground notification.
     */
    private fun notification(): Notification =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(7)

    private val Notification.title get() = extras.getString(Notification.EXTRA_TITLE)

    /** Speaks two words to a bubble tapped on, and waits until they are typed. */
    private fun dictate() {
        Phone.speak(wav(-0.3, 0.5, -0.3, 0.5))
        Phone.tap()
        Phone.until("the words typed") { "Inserted" in Phone.shown() }
    }

    @Test
    fun theBubbleTurnsOnFromItsSetupAndOffFromItsNotification() {
        prefs.bubble = false
        val setup = Robolectric.buildActivity(BubbleSetupActivity::class.java).setup().get()
        val show = setup.window.decorView.touchables.first { (it as? Button)?.text == "Show the bubble" }
        show.performClick()
        assertTrue(prefs.bubble)
        val service = bubble()
        assertTrue(BubbleService.running)
        assertNotNull(Phone.overlay())
        assertEquals(7, shadowOf(service).lastForegroundNotificationId)
        val ready = notification()
        assertEquals("Inmost", ready.title)
        assertEquals(listOf("Keyboard", "Stop bubble"), ready.actions.map { it.title.toString() })
        // The Keyboard action's pending intent carries switchKeyboard set to true.
        assertTrue(shadowOf(ready.actions[0].actionIntent).savedIntent.getBooleanExtra("switchKeyboard", false))

        Phone.speak(wav(-0.3, 0.5, -0.3))
        Phone.tap()
        assertEquals("Listening", notification().title)
        // After 600 ms on the clock, a touch at the centre of the finish control computed for the
        // pill's current size ends recording, and the title turns to Transcribing.
        Phone.pass(600)
        val check = BubblePill.controls(Phone.pill().width.toFloat(), Phone.pill().height.toFloat()).finish
        Phone.touch(check.cx, check.cy)
        assertEquals("Transcribing", notification().title)

        // The Stop action's saved intent is delivered straight to onStartCommand, as the system
        // would deliver it. It has to turn the bubble preference off and stop the service itself.
        service.onStartCommand(shadowOf(notification().actions[1].actionIntent).savedIntent, 0, 9)
        assertFalse(prefs.bubble)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aTakeIsTypedIntoTheFocusedFieldOfAnotherApp() {
        val field = Phone.field("Note: ")
        Phone.connect(field)
        bubble()
        dictate()
        val typed = field.text.toString().removePrefix("Note: ")
        assertTrue(typed.isNotBlank())
        // The typed text has to match the newest history entry. A set firstUse shows that the take
        // also started the trial clock.
        assertEquals(typed, History(SharedPrefsStore(app)).entries.first().text)
        assertNotNull(FileTrialStore(SharedPrefsStore(app), app.filesDir).firstUse)
    }

    @Test
    fun aRewriteStillRunningWhenTheServiceStopsTypesNothing() {
        prefs.rewrite = true
        app.rewriteReady()
        val field = Phone.field()
        Phone.connect(field)
        bubble()
        // The model's session, held here so that the rewrite answers only once the service is gone.
        val session = LlamaRuntime::class.java.getDeclaredField("session").apply { isAccessible = true }.get(null)
        // Holding the session's lock keeps the rewrite from answering. The service is destroyed
        // while it waits, so once the lock is released the late answer must type nothing and save
        // no history.
        synchronized(session.javaClass.getDeclaredField("lock").apply { isAccessible = true }.get(session)) {
            Phone.speak(wav(-0.3, 0.5, -0.3, 0.5))
            Phone.tap()
            Phone.until("the rewrite") { "Rewriting" in Phone.shown() }
            // Removed from running so the teardown does not destroy it a second time.
            running.removeAt(0).destroy()
        }
        Phone.pass(3_000)
        assertEquals("", field.text.toString())
        assertTrue(History(SharedPrefsStore(app)).entries.isEmpty())
    }

    @Test
    fun aCanceledTakeTypesNothingAndSaysSo() {
        val field = Phone.field()
        Phone.connect(field)
        bubble()
        Phone.speak(wav(-0.3, 0.5, -0.3, 0.5))
        Phone.tap()
        // Cancel is touched 900 ms into the take. After a further 3 s, the field is still empty
        // and the cancel message is shown.
        Phone.pass(900)
        val x = BubblePill.controls(Phone.pill().width.toFloat(), Phone.pill().height.toFloat()).cancel
        Phone.touch(x.cx, x.cy)
        Phone.pass(3_000)
        assertEquals("", field.text.toString())
        assertTrue(Phone.shown().contains("Canceled. Nothing was typed."))
    }

    @Test
    fun theAccessibilityButtonDictatesOnceWithTheBubbleOff() {
        prefs.bubble = false
        val field = Phone.field()
        val a11y = Phone.connect(field)
        // With the bubble off, connecting accessibility starts no service. The button click then
        // starts one that shows no overlay, types once and stops itself.
        assertNull(shadowOf(app).peekNextStartedService())
        Phone.speak(wav(-0.3, 0.5, -0.3))
        AccessibilityButtonController::class.java.getDeclaredMethod("dispatchAccessibilityButtonClicked")
            .apply { isAccessible = true }.invoke(a11y.accessibilityButtonController)
        shadowOf(Looper.getMainLooper()).idle()
        val service = bubble()
        assertNull(Phone.overlay())
        Phone.until("the words typed") { field.text.isNotEmpty() }
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun theBubbleShowsOverAFocusedFieldWhereItWasLeftClearOfTheKeyboard() {
        // The field's top edge is at y 400, so the bubble's first place must end at least
        // BubbleLimits.GAP above it.
        val field = Phone.field().apply { setBoundsInScreen(Rect(0, 400, 320, 440)) }
        val a11y = Phone.connect(field)
        bubble()
        fun focus(on: Boolean) {
            // Replaces what the service sees as focused, then sends a focus event so that it
            // places or hides the bubble again.
            a11y.focusedField = { if (on) field else null }
            a11y.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED))
        }
        fun place() = (Phone.overlay()!!.layoutParams as WindowManager.LayoutParams).let { Point(it.x, it.y) }
        val height = Phone.overlay()!!.measuredHeight
        val start = place()
        assertTrue(start.y + height <= 400 - BubbleLimits.GAP)

        // A drag of (-100, -80) moves the bubble up and saves the drop point in prefs. That point
        // is restored when focus comes back, after the overlay was removed while focus was gone.
        Phone.touch(10f, 10f, dx = -100f, dy = -80f)
        val dropped = place()
        assertEquals(Point(prefs.bubbleX, prefs.bubbleY), dropped)
        assertTrue(dropped.y < start.y)
        focus(false)
        assertNull(Phone.overlay())
        focus(true)
        assertEquals(dropped, place())

        // An input-method window whose top is at y 100 covers the field, so the bubble must move
        // up to end at least GAP above 100.
        val keyboard = AccessibilityWindowInfo.obtain().apply {
            shadowOf(this).setType(AccessibilityWindowInfo.TYPE_INPUT_METHOD)
            shadowOf(this).setBoundsInScreen(Rect(0, 100, 320, 470))
        }
        shadowOf(a11y).setWindows(listOf(keyboard))
        a11y.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOWS_CHANGED))
        assertTrue(place().y + height <= 100 - BubbleLimits.GAP)
    }

    @Test
    fun theCopyChipCopiesTheLastDictationAndAHoldOpensSettings() {
        val field = Phone.field()
        Phone.connect(field)
        bubble()
        dictate()
        Phone.chip("Copy")
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
        assertEquals(field.text.toString(), clip.toString())
        assertTrue("Copied" in Phone.shown())

        // A two-second hold opens Settings. With the engine reported not ready, a tap opens
        // Settings on its Dictation page. With the microphone denied, a tap followed by the Allow
        // chip opens the bubble setup.
        Phone.touch(5f, 5f, heldMillis = 2_000)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        EngineReady.answer = { false }
        Phone.tap()
        assertEquals("Dictation", shadowOf(app).nextStartedActivity.getStringExtra(SettingsActivity.EXTRA_PAGE))
        EngineReady.answer = null
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Phone.tap()
        Phone.chip("Allow")
        assertEquals(BubbleSetupActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun theTestFieldOpensFromTheBubbleSetup() {
        val setup = Robolectric.buildActivity(BubbleSetupActivity::class.java).setup().get()
        setup.window.decorView.touchables.first { (it as? Button)?.text == "Open a test field" }.performClick()
        val open = shadowOf(setup).nextStartedActivity
        val screen = Robolectric.buildActivity(DebugFieldActivity::class.java, open).setup().get()
        assertTrue(screen.window.decorView.touchables.any { (it as? EditText)?.hint == "The bubble types here" })
    }

    @Test
    fun wordsRefusedBySetTextArePastedAndElseCopiedWithTheReason() {
        val field = Phone.field("a")
        // The listener refuses only ACTION_SET_TEXT, so insert has to fall back to a paste, which
        // is the last action performed.
        shadowOf(field).setOnPerformActionListener { action, _ -> action != AccessibilityNodeInfo.ACTION_SET_TEXT }
        val a11y = Phone.connect(field)
        assertEquals(InsertOutcome.PASTED, InmostAccessibilityService.insert(app, "two words"))
        assertEquals(AccessibilityNodeInfo.ACTION_PASTE, shadowOf(field).performedActions.last())

        // A password field makes insert copy instead. After Phone.reset, accessibility is no
        // longer connected, so the text is copied with the not-enabled reason.
        a11y.focusedField = { Phone.field(password = true) }
        assertEquals(InsertOutcome.COPIED_PASSWORD, InmostAccessibilityService.insert(app, "secret"))
        val clipboard = app.getSystemService(ClipboardManager::class.java)!!
        assertEquals("secret", clipboard.primaryClip!!.getItemAt(0).text.toString())
        Phone.reset()
        assertEquals(InsertOutcome.COPIED_NOT_ENABLED, InmostAccessibilityService.insert(app, "three"))
    }

    @Test
    fun aTakeOpenWhenTheProcessDiedIsToldAtTheNextStart() {
        // An opened take that is never closed stands for a process that died mid-take. Running
        // onCreate again has to set the LOST notice, and recover then returns null.
        TakeLedger.of(app).open()
        DictationNotice.clear()
        app.onCreate()
        assertEquals(TakeLedger.LOST, DictationNotice.sentence)
        assertNull(TakeLedger.of(app).recover())
    }
}
