package app.inmost

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class InmostAppTest {
    @Test
    fun startWatchesCrashesAndWritesTheLaunchLine() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is InmostApp)
        val log = File(app.filesDir, "inmost.log")
        assertTrue(log.readText().contains("launch 0.3.23 546ff0781208-dirty on Android"))

        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(log.readText().contains("crash on ${Thread.currentThread().name}: java.lang.IllegalStateException"))
    }
}
