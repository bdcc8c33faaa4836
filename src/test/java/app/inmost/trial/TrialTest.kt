/*
 * Covers the trial's life from first use: a 14-day countdown, then Free, then Licensed after a
 * test-store purchase. It also covers a free-word allowance that is refused once spent and
 * refilled on the next Monday in UTC, with dictation closing on a toast. The home screen asks for
 * notification permission once and posts a reminder three days before the end that opens the
 * purchase screen. Every test reads and writes the same app prefs and files folder through
 * FileTrialStore; begunAgo backdates first use there instead of waiting.
 */
package app.inmost.trial

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.speech.RecognizerIntent
import app.inmost.accounts.waitFor
import app.inmost.billing.PurchaseActivity
import app.inmost.billing.buyOnTheTestStore
import app.inmost.dictation.RecognizeActivity
import app.inmost.home.HomeActivity
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TrialTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefsStore(app)
    /**
     * One day in milliseconds.
     */
    private val day = 86_400_000L

    /** The trial began [daysAgo] days ago. */
    private fun begunAgo(daysAgo: Double) {
        // The fractional days are cut to whole milliseconds; for example, 11 + 1/24 days sets
        // first use 11 days and one hour before now.
        FileTrialStore(prefs, app.filesDir).firstUse = System.currentTimeMillis() - (daysAgo * day).toLong()
    }

    @Test
    fun trialCountsDownThenTurnsFreeUnlessBought() {
        var now = System.currentTimeMillis()
        // Time comes from the mutable now, so the test can move the clock without sleeping.
        val trial = Trial(TrialLedger(FileTrialStore(prefs, app.filesDir)), { now }, { Trial.unlocked(prefs) { false } })
        assertEquals(TrialState.Trial(14), trial.state())
        trial.start()
        // After 10.5 days, 3.5 days remain and state reports 4, so a part day counts as a whole
        // one.
        now += 10 * day + day / 2
        assertEquals(TrialState.Trial(4), trial.state())
        // At 14.5 days the trial is over and the state is Free.
        now += 4 * day
        assertEquals(TrialState.Free, trial.state())
        // A purchase outranks the expired trial and turns the state to Licensed.
        buyOnTheTestStore()
        assertEquals(TrialState.Licensed, trial.state())
    }

    @Test
    fun freeWordsRunOutThenComeBackOnMonday() {
        // Fifteen days is past the 14-day trial, so the free-word rules apply.
        begunAgo(15.0)
        Delivery.count(app, "word ".repeat(1_999), Trial.of(app).state())
        // After 1,999 words one is left, so nothing is refused yet; the two more words counted
        // next take the total to 2,001.
        assertNull(FreeWords.of(app).refusal(TrialState.Free))
        Delivery.count(app, "two more", Trial.of(app).state())
        AppPrefs(prefs).bubbleDisclosure = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // The disclosure flag and the microphone grant are set before launch, so neither is in
        // play when the activity opens and finishes.
        val recognizer = Robolectric.buildActivity(RecognizeActivity::class.java, Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)).setup().get()
        assertTrue(recognizer.isFinishing)
        assertEquals(FreeWords.of(app).refusal(TrialState.Free), ShadowToast.getTextOfLatestToast())
        // next(MONDAY) is strictly after today, so on a Monday this gives the following week's
        // Monday; at midnight UTC that day the full 2,000 words are back.
        val monday = LocalDate.now(ZoneOffset.UTC).with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        assertEquals(2_000, FreeWords(prefs) { monday.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() }.left())
    }

    @Test
    fun homeAsksOnceThenRemindsThreeDaysBeforeTheEnd() {
        // With 11 days and one hour gone, 2 days and 23 hours remain, which counts as 3, matching
        // TrialReminder.title(3).
        begunAgo(11.0 + 1.0 / 24)
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java))
        // With notifications off, the first home launch must request POST_NOTIFICATIONS.
        notices.setNotificationsEnabled(false)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(home).lastRequestedPermission.requestedPermissions.toList())
        notices.setNotificationsEnabled(true)
        val again = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // A second launch, with notifications now on, requests nothing.
        assertNull(shadowOf(again).lastRequestedPermission)
        // The reminder is posted asynchronously, so the test polls until it appears.
        waitFor { notices.allNotifications.isNotEmpty() }
        val note = notices.allNotifications.single()
        assertEquals(TrialReminder.title(3), note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(PurchaseActivity::class.java.name, shadowOf(note.contentIntent).savedIntent.component!!.className)
    }
}
