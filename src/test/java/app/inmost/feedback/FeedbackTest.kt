/*
 * Exercises the feedback flow from end to end: opening the form from home, previewing and sending
 * a report, and keeping an unsent one in an outbox until a later home start sends it. It also
 * checks that queued reports are dropped after repeated or permanent refusals, and that a recorded
 * crash reaches the report's logs. Two FeedbackStandIn objects answer the collector and mirror
 * hosts, and tests steer outcomes by setting reachable and refuse on them. The UI helpers tap,
 * view, texts and waitFor come from the accounts tests.
 */
package app.inmost.feedback

import android.os.Looper
import app.inmost.accounts.tap
import app.inmost.accounts.texts
import app.inmost.accounts.view
import app.inmost.accounts.waitFor
import app.inmost.home.HomeActivity
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.FeedbackStandIn
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    private val app = RuntimeEnvironment.getApplication()
    private val collector = FeedbackStandIn()
    private val mirror = FeedbackStandIn()

    /**
     * Registers both hosts before each test, so each test starts with fresh, reachable collectors.
     */
    @Before
    fun servers() {
        StandIn.start()
        StandIn.host("feedback.example", collector)
        StandIn.host("feedback-mirror.example", mirror)
    }

    /** Home's report row, tapped: the form it opens. */
    private fun formFromHome(): FeedbackActivity {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.tap(REPORT_ROW)
        // Each nextStartedActivity call takes one started intent off the queue. The sequence keeps
        // taking them until the feedback form's intent appears, and first throws if the queue runs
        // out without it.
        val opened = generateSequence { shadowOf(home).nextStartedActivity }
            .first { it.component?.className == FeedbackActivity::class.java.name }
        return Robolectric.buildActivity(FeedbackActivity::class.java, opened).setup().get()
    }

    private fun FeedbackActivity.send(message: String) {
        view("What happened?").setText(message)
        tap("Send")
    }

    @Test
    fun sendsAReportFromHomeAndCloses() {
        val form = formFromHome()
        form.tap("Send")
        // Send with no message typed does not start sending.
        assertFalse(form.texts.contains("Sending"))
        form.tap(FeedbackKind.Idea.label)
        form.tap("Phone and app details")
        form.view("What happened?").setText("The bubble hides the send button")
        form.tap("What gets sent")
        // The preview is the first shown text that starts with "{", which is the report's JSON.
        val preview = form.texts.first { it.startsWith("{") }
        form.tap("Send")
        waitFor { form.texts.contains("Sent") }
        // The collector received exactly the previewed string, so the preview shows what gets
        // sent.
        assertEquals(listOf(preview), collector.reports)
        val report = JSONObject(preview)
        assertEquals("idea", report.getString("kind"))
        assertEquals("The bubble hides the send button", report.getString("message"))
        assertTrue(report.getString("install_id").matches(Regex("[0-9a-f-]{36}")))
        // After the details row was tapped, the report carries no os_version field.
        assertFalse(report.has("os_version"))
        // Gives the main looper 1.5 s, after which the form has closed itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1_500))
        assertTrue(form.isFinishing)
    }

    @Test
    fun anUnsentReportWaitsForTheNextHomeStart() {
        collector.reachable = false
        mirror.reachable = false
        val form = formFromHome()
        form.send("Nothing arrives")
        waitFor { form.texts.contains("Not sent") }
        // When both hosts fail, the report is kept for later rather than lost.
        assertFalse(form.texts.contains("Not kept"))
        mirror.reachable = true
        // A new home start flushes the outbox. The mirror takes the report while the collector is
        // still unreachable.
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor { mirror.reports.size == 1 }
        assertEquals("Nothing arrives", JSONObject(mirror.reports.single()).getString("message"))

        // A kept report, reworded and sent again, goes once and in its new words.
        mirror.reachable = false
        val again = formFromHome()
        again.send("Still nothing")
        waitFor { again.texts.contains("Not sent") }
        mirror.reachable = true
        again.send("Still nothing, twice")
        waitFor { again.texts.contains("Sent") }
        // The mirror got two messages in all, so the kept "Still nothing" was replaced by its new
        // words rather than sent as well.
        assertEquals(listOf("Nothing arrives", "Still nothing, twice"), mirror.reports.map { JSONObject(it).getString("message") })
    }

    @Test
    fun aQueuedReportIsDroppedAfterFiveTriesOrOnAPermanentRefusal() {
        val outbox = FeedbackOutbox(File(app.filesDir, "outbox"))
        val send = FeedbackSend(HttpFeedbackTransport(), outbox, Diagnostics.of(app), { FeedbackDevice.of("") }, "install", { null })
        outbox.stash("a", FeedbackPayload("a", "2026-01-01T00:00:00Z", "install", "bug", "one").body())
        collector.refuse = 503
        // Four refusals with 503 leave the report queued, and the fifth drops it.
        repeat(4) { send.flush() }
        assertEquals(1, outbox.queued().size)
        send.flush()
        assertTrue(outbox.queued().isEmpty())
        outbox.stash("b", FeedbackPayload("b", "2026-01-01T00:00:00Z", "install", "bug", "two").body())
        collector.refuse = 400
        // A 400 drops the report on its first flush.
        send.flush()
        assertTrue(outbox.queued().isEmpty())
    }

    @Test
    fun aReportCarriesTheCrashAndTheLogTail() {
        // Hands an exception to the installed default handler directly, without throwing, so the
        // crash is recorded for the next report.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        val typed = Robolectric.buildActivity(FeedbackActivity::class.java, FeedbackActivity.intent(app)).setup()
        typed.get().view("What happened?").setText("It crashed")
        // The screen turns, and the report typed so far stays.
        val form = typed.recreate().get()
        form.tap("Send")
        waitFor { collector.reports.isNotEmpty() }
        assertEquals("It crashed", JSONObject(collector.reports.single()).getString("message"))
        val logs = JSONObject(collector.reports.single()).getString("logs")
        assertTrue(logs.contains("crash on ${Thread.currentThread().name}: java.lang.IllegalStateException"))
        assertTrue(logs.contains("launch 0.3.23"))
    }
}
