/*
 * Tests the rewrite path a take follows before it lands. RewriteStage, built from
 * RewriteStep.forContext, hands the landing callback the text and a reason sentence, which is null
 * when the rewrite succeeded. install() fakes a finished download: a sparse file of the pinned
 * size plus a VERIFIED marker holding the model id. The second test builds LocalRewrite over an
 * injected engine and steps through a missing model, heat, success, a failing engine and a refused
 * answer, checking the reason each time.
 */
package app.inmost.rewrite

import android.os.Handler
import android.os.Looper
import app.inmost.engines.ModelFile
import app.inmost.engines.ModelStore
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class RewriteStageTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Leaves [model] as a finished download does; sparse, so the pinned size costs no disk. */
    private fun install(model: RewriteModel, root: File) {
        val dir = File(root, model.id).apply { mkdirs() }
        // setLength makes the file the pinned byte count without writing data.
        RandomAccessFile(File(dir, model.file.name), "rw").use { it.setLength(model.file.bytes) }
        File(dir, ModelStore.VERIFIED).writeText(model.id)
    }

    @Test
    fun aBubbleTakeIsRewrittenBeforeItLands() {
        val prefs = AppPrefs(SharedPrefsStore(app))
        prefs.rewrite = true
        // The host's part: an installed app's native libraries sit in its nativeLibraryDir.
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        install(RewriteModelCatalog.chosen, ModelStore.of(app).root)
        val main = Handler(Looper.getMainLooper())
        val landed = mutableListOf<Pair<String, String?>>()
        // Landing callbacks are posted to the main handler, so the wait loop below must idle the
        // main looper for them to run.
        val stage = RewriteStage(RewriteStep.forContext(app), { text, sentence -> landed += text to sentence }, { work -> main.post { work() } })

        assertTrue(stage.start("um so the thing is send the report to Sam on Friday"))
        val until = System.currentTimeMillis() + 10_000
        while (landed.isEmpty() && System.currentTimeMillis() < until) { Thread.sleep(20); shadowOf(main.looper).idle() }
        // The filler is gone and the reason is null, so the take landed rewritten without a
        // refusal.
        assertEquals(listOf("send the report to Sam on Friday" to null), landed)
        // A successful rewrite records the model it used in prefs.
        assertEquals("LFM2.5 230M", prefs.lastRewriteModel)
    }

    @Test
    fun aTakeLandsAsHeardWithTheReason() {
        // The model's file is 8 bytes with an empty hash, so install() can satisfy it in the test
        // store.
        val model = RewriteModel("test", "Test", ModelFile(ModelFile.Role.WEIGHTS, "t.gguf", 8, ""), 2048, "https://x", "", null)
        val store = ModelStore(File(app.filesDir, "test-models"))
        var warmth = 0
        // The engine lambda reads answer on each tidy call, so reassigning it changes what the
        // next tidy gets without rebuilding LocalRewrite.
        var answer: () -> String = { "" }
        val local = LocalRewrite(store, model, { warmth }, { RewriteStyleCatalog.of(app).default },
            { _, _ -> object : LocalEngine { override fun tidy(text: String, waitMs: Long) = answer() } })
        val heard = "send it to Sam on Friday"
        // In every case below, the text stays exactly as heard; only the reason sentence changes.
        fun reason() = local.tidy(heard, 1_000).also { assertEquals(heard, it.text) }.sentence

        assertEquals("The tidy-up model is not on this phone, so the transcript is as it was heard. Nothing was sent.", reason())
        install(model, store.root)
        // Once the model is installed, a warmth of Thermals.TOO_WARM is enough to refuse before
        // the engine runs.
        warmth = Thermals.TOO_WARM
        assertEquals("Too warm to tidy up on this phone, so the transcript is as it was heard. Nothing was sent.", reason())
        warmth = 0
        assertEquals(RewriteResult.empty, reason())
        // An engine that throws yields the "did not answer" reason rather than an exception.
        answer = { error("no answer") }
        assertEquals("The tidy-up did not answer on this phone, so the transcript is as it was heard. Nothing was sent.", reason())
        // Changing Friday to Monday makes the guard refuse the answer, so the heard text lands
        // with RewriteResult.refused.
        answer = { "Send it to Sam on Monday." }
        assertEquals(RewriteResult.refused, reason())
    }
}
