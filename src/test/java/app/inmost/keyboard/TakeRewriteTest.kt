package app.inmost.keyboard

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import app.inmost.dictation.TakeTiming
import app.inmost.dictation.TakeTimings
import app.inmost.engines.ModelStore
import app.inmost.rewrite.RewriteModelCatalog
import app.inmost.settings.AppPrefs
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SettingsPage
import app.inmost.settings.SharedPrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class TakeRewriteTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun chip(ime: InmostIme) = ime.stripRow.getChildAt(0) as TextView

    @Test
    fun theRewriteChipReplacesTheTakeSkipsOrAsksForAModel() {
        AppPrefs(SharedPrefsStore(app)).rewrite = true
        // The host's part: an installed app's native libraries sit in its nativeLibraryDir.
        app.applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
        val field = EditText(app)
        val ime = Robolectric.buildService(InmostIme::class.java).create().get()
        ime.bindTo(field)
        val take = "um send the report to Sam"
        // The take the rewrite follows started its timings.
        TakeTimings.start(app)
        ime.insert(take)

        ime.showTakeRewrite(take)
        assertEquals(TakeRewrite.NEEDS_MODEL, chip(ime).text)
        chip(ime).performClick()
        assertEquals(SettingsPage.RewriteModel.name,
            shadowOf(app).nextStartedActivity.getStringExtra(SettingsActivity.EXTRA_PAGE))

        val model = RewriteModelCatalog.chosen
        val dir = File(ModelStore.of(app).root, model.id).apply { mkdirs() }
        RandomAccessFile(File(dir, model.file.name), "rw").use { it.setLength(model.file.bytes) }
        File(dir, ModelStore.VERIFIED).writeText(model.id)
        ime.showTakeRewrite(take)
        chip(ime).performClick()
        assertEquals("Rewriting…", ime.status.text)
        ime.status.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(take, field.text.toString())
        assertEquals(TakeRewrite.LABEL, chip(ime).text)

        chip(ime).performClick()
        val until = System.currentTimeMillis() + 10_000
        while (field.text.toString() == take && System.currentTimeMillis() < until) {
            Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("send the report to Sam", field.text.toString())
        assertNotNull(TakeTimings.last(app)!!.millis(TakeTiming.Stage.REWRITE))
    }
}
