package app.inmost.engines

import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EngineReadyTest {
    @Test
    fun readyOnTheBundledModelEvenWhenThePickedOneIsNotDownloaded() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(EngineReady.now(app))
        // A picked model whose files never came falls back to the bundled one.
        AppPrefs(SharedPrefsStore(app)).model = "whisper-base-en"
        assertTrue(EngineReady.now(app))
    }
}
