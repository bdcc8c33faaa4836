/*
 * Drives the settings screens for the rewrite: picking and downloading rewrite models from a local
 * host answering for huggingface.co, setting the rewrite card's style and wait, and reading a
 * pasted rules page. ServedSettings runs the rewrite on SERVED, whose size and SHA-256 pins match
 * bytes the test hosts. It records every background thread so the test can join them. Views are
 * found by walking the decor view tree, and taps climb to the nearest ancestor with a click
 * listener.
 */
package app.inmost.settings

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.inmost.engines.ModelDownload
import app.inmost.engines.ModelFile
import app.inmost.rewrite.LlamaRuntime
import app.inmost.rewrite.LocalRewrite
import app.inmost.rewrite.RewriteModel
import app.inmost.rewrite.RewriteModelCatalog
import app.inmost.rewrite.RewriteStep
import app.inmost.rewrite.RewriteStyleCatalog
import app.inmost.rewrite.Thermals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import standin.ModelHost
import standin.StandIn
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.security.MessageDigest

/**
 * These bytes are what the host serves for every served() model, and their length and SHA-256
 * become that model's pins.
 */
private val WEIGHTS = "a small gguf".toByteArray()

/** A model named [name] whose file the stand-in host serves: the catalogue's pins can't be met here. */
private fun served(name: String) = RewriteModel(
    "$name-test", "$name test", ModelFile(ModelFile.Role.WEIGHTS, "$name.gguf", WEIGHTS.size.toLong(),
        MessageDigest.getInstance("SHA-256").digest(WEIGHTS).joinToString("") { "%02x".format(it) }),
    2048, "https://huggingface.co/test/$name-GGUF/resolve/main/$name.gguf", "", null,
)
private val SERVED = served("served")

/** Settings on a phone whose rewrite runs [SERVED]. */
class ServedSettings : SettingsActivity() {
    // The phone runs SERVED stone cold, with the engine loaded from an empty native library
    // directory.
    override fun phone() = LocalRewrite(store, SERVED, Thermals.cold, { RewriteStyleCatalog.of(this).default },
        { file, style -> LlamaRuntime.engine(file, "", style) })

    /** Every fetch started, so a test can wait for their ends. */
    val workers = mutableListOf<Thread>()
    // Each thread is added before it starts, so joining the list covers every fetch begun so far.
    override fun runInBackground(work: () -> Unit) = Thread(work).let { workers += it; it.start() }
}

@RunWith(RobolectricTestRunner::class)
class RewriteSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(SharedPrefsStore(app))

    /**
     * Depth-first, the view itself before its children.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun shown(a: Activity) = views(a.window.decorView).filterIsInstance<TextView>().map { it.text.toString() }

    private fun tap(a: Activity, text: String) {
        var v: View = views(a.window.decorView).first { it is TextView && it.text.toString() == text }
        while (!v.hasOnClickListeners()) v = v.parent as View
        v.performClick()
    }

    private fun settled(a: SettingsActivity) {
        val until = System.currentTimeMillis() + 30_000
        // Waits up to 30 s, idling the main looper, until no rewrite download is in progress.
        while (a.rewriteDownload != null && System.currentTimeMillis() < until) { Thread.sleep(20); ShadowLooper.idleMainLooper() }
    }

    @Test
    fun aRewriteModelIsPickedDownloadedAndSwitchedOn() {
        val hosted = Files.createTempDirectory("host").toFile()
        StandIn.start()
        StandIn.host("huggingface.co", ModelHost(hosted))
        // The catalogue's own row: a file of its pinned size whose bytes are not the pinned ones.
        val row = RewriteModelCatalog.chosen
        File(hosted, row.source.substringAfter("huggingface.co/")).apply { parentFile.mkdirs() }
            .let { RandomAccessFile(it, "rw").use { f -> f.setLength(row.file.bytes) } }
        val other = served("other")
        for (model in listOf(SERVED, other)) {
            File(hosted, model.source.substringAfter("huggingface.co/")).apply { parentFile.mkdirs(); writeBytes(WEIGHTS) }
        }

        val a = Robolectric.buildActivity(ServedSettings::class.java, SettingsActivity.intent(app, SettingsPage.RewriteModel))
            .setup().get()
        tap(a, row.name)
        settled(a)
        assertTrue(ModelDownload.CHANGED in shown(a))
        assertEquals(null, prefs.rewriteModel)

        // SERVED's bytes match its pins, so its download finishes and it becomes the picked model.
        a.pickRewriteModel(SERVED)
        settled(a)
        assertEquals(SERVED.id, prefs.rewriteModel)
        // The installed model picked back while another still downloads stays picked.
        a.pickRewriteModel(other)
        a.pickRewriteModel(SERVED)
        a.workers.forEach { it.join() }
        ShadowLooper.idleMainLooper()
        assertEquals(SERVED.id, prefs.rewriteModel)
        a.show(SettingsPage.Rewrite)
        // With a model installed, the switch turns the rewrite on and the card says "On.".
        tap(a, "Tidy up each dictation on this phone")
        assertTrue(prefs.rewrite)
        assertTrue("On." in shown(a))
    }

    @Test
    fun theRewriteCardSetsStyleAndWaitAndSaysWhyThePhoneWontRun() {
        prefs.rewrite = true
        val a = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.intent(app, SettingsPage.Rewrite))
            .setup().get()
        // No weights on this phone: the switch is on, and the line says the phone's refusal.
        assertTrue(shown(a).any { it.startsWith("The tidy-up model is not on this phone") })
        tap(a, "Shorter")
        tap(a, "10 s")
        assertEquals("shorter", LocalRewrite.of(app).style().id)
        // The "10 s" choice becomes a 10 000 ms wait, here for an empty text.
        assertEquals(10_000L, RewriteStep.forContext(app).waitMs(""))
    }

    @Test
    fun theRulesPageListsTheRulesOfAPastedPage() {
        val a = Robolectric.buildActivity(SettingsActivity::class.java, SettingsActivity.intent(app, SettingsPage.Rewrite))
            .setup().get()
        // The Rewrite page holds a single EditText for a pasted page. The pasted page has two
        // rows, and only the first carries a sentence and an example.
        views(a.window.decorView).filterIsInstance<EditText>().single().setText(
            """{"format":"inmost.words.page","rows":[{"id":"dot","title":"Spoken dots","sentence":"Say dot for a full stop in an address.","input":"example dot com","example":"example.com"},{"id":"twice","title":"Said twice"}]}""",
        )
        tap(a, "Read the page")
        assertTrue(shown(a).containsAll(listOf("Spoken dots", "Said twice")))
        tap(a, "Spoken dots")
        // A row's example is shown as its input, an arrow, and its written form.
        assertTrue(shown(a).containsAll(listOf("Say dot for a full stop in an address.", "example dot com → example.com")))
    }
}
