/*
 * Drives the keyboard service under Robolectric through the take rewrite chip. Until a model is
 * ready, the chip asks for one and opens the settings page for rewrite models. Once the model is
 * ready, a click starts a rewrite: tapping the status line then leaves the take as inserted, and a
 * second click replaces the take with its tidied text. The rewrite answers from another thread, so
 * the tests poll the main looper with a bounded wait instead of idling it once. The second test
 * wraps the field's input connection so caret reports reach the keyboard after each edit, as on a
 * device.
 */
package app.inmost.keyboard

import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import android.widget.TextView
import app.inmost.dictation.TakeTiming
import app.inmost.dictation.TakeTimings
import app.inmost.settings.AppPrefs
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SettingsPage
import app.inmost.settings.SharedPrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TakeRewriteTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The rewrite chip is read as the strip's first child, so these tests rely on it leading the
     * row.
     */
    private fun chip(ime: InmostIme) = ime.stripRow.getChildAt(0) as TextView

    /** Lets the main looper run while [busy] holds, for at most ten seconds: the rewrite answers from its own thread. */
    private fun idleWhile(busy: () -> Boolean) {
        // Each round sleeps 20 ms and then idles the main looper so answers posted from the
        // rewrite thread run; on timeout the loop just ends and the next assertion fails.
        val until = System.currentTimeMillis() + 10_000
        while (busy() && System.currentTimeMillis() < until) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun theRewriteChipReplacesTheTakeSkipsOrAsksForAModel() {
        // The switch is written before the service is built, so the chip the service shows already
        // sees the rewrite as on.
        AppPrefs(SharedPrefsStore(app)).rewrite = true
        // The host's part, here before the first chip builds the rewrite, which reads it once.
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        val field = EditText(app)
        val ime = Robolectric.buildService(InmostIme::class.java).create().get()
        ime.bindTo(field)
        val take = "um send the report to Sam"
        // The take the rewrite follows started its timings.
        TakeTimings.start(app)
        ime.insert(take)

        ime.showTakeRewrite(take)
        // With no model installed, the chip's text is NEEDS_MODEL, and its click starts the
        // settings activity with the RewriteModel page named in EXTRA_PAGE.
        assertEquals(TakeRewrite.NEEDS_MODEL, chip(ime).text)
        chip(ime).performClick()
        assertEquals(SettingsPage.RewriteModel.name,
            shadowOf(app).nextStartedActivity.getStringExtra(SettingsActivity.EXTRA_PAGE))

        app.rewriteReady()
        ime.showTakeRewrite(take)
        chip(ime).performClick()
        assertEquals("Rewriting…", ime.status.text)
        // Tapping the status while it says "Rewriting…" must leave the field holding the take as
        // inserted and put the chip back to its label, so the rewrite can be started again.
        ime.status.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(take, field.text.toString())
        assertEquals(TakeRewrite.LABEL, chip(ime).text)

        chip(ime).performClick()
        // Waits until the field stops holding the raw take, which only the rewrite's answer
        // changes.
        idleWhile { field.text.toString() == take }
        assertEquals("send the report to Sam", field.text.toString())
        // The !! needs the take started by TakeTimings.start above; the rewrite must have added a
        // REWRITE stage to that take.
        assertNotNull(TakeTimings.last(app)!!.millis(TakeTiming.Stage.REWRITE))
    }

    @Test
    fun aRewrittenTakeKeepsItsCopyLineThroughTheCaretReport() {
        AppPrefs(SharedPrefsStore(app)).rewrite = true
        app.rewriteReady()
        val ime = Robolectric.buildService(InmostIme::class.java).create().get()
        // The field reports its caret to the keyboard after each edit, as the system does.
        val field = object : EditText(app) {
            // The batch counter holds caret reports back until the outermost endBatchEdit, so the
            // keyboard sees one report per batch, with the old selection given as 0,0 and no
            // composing span (-1, -1).
            override fun onCreateInputConnection(info: EditorInfo) = object : InputConnectionWrapper(super.onCreateInputConnection(info), false) {
                var batch = 0
                fun report() { if (batch == 0) ime.onUpdateSelection(0, 0, selectionStart, selectionEnd, -1, -1) }
                override fun beginBatchEdit() = super.beginBatchEdit().also { batch++ }
                override fun endBatchEdit() = super.endBatchEdit().also { batch--; report() }
                override fun commitText(text: CharSequence?, at: Int) = super.commitText(text, at).also { report() }
                override fun deleteSurroundingTextInCodePoints(before: Int, after: Int) =
                    super.deleteSurroundingTextInCodePoints(before, after).also { report() }
            }
        }.apply { setText("Note: "); setSelection(6) }
        ime.bindTo(field)
        ime.insert("um send the report to Sam")
        ime.showTakeRewrite("um send the report to Sam")
        chip(ime).performClick()
        // The field starts as "Note: " with the caret at 6, so the take lands after it, and the
        // wait ends when the filler "um " is gone.
        idleWhile { field.text.contains("um ") }
        // The text before the caret survives, so only the take's own span was replaced.
        assertEquals("Note: send the report to Sam", field.text.toString())
        // The caret reports fired by the rewrite's own edits must leave the copy line on the
        // status and the strip empty.
        assertTrue(ime.status.contentDescription.endsWith("Tap to copy"))
        assertEquals(Strip.NONE, ime.stripShowing)
    }
}
