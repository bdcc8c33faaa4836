/*
 * Checks that starting the app writes a launch line to inmost.log in its files directory, and
 * installs a default uncaught-exception handler that appends a crash line naming the thread and
 * the exception class to the same file.
 */
package app.inmost

import app.inmost.feedback.Diagnostics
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
        // Robolectric keeps statics across tests: the one log per process must be this app's.
        Diagnostics::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        app.onCreate()
        val log = File(app.filesDir, "inmost.log")
        assertTrue(log.readText().contains("launch 0.3.23 546ff0781208-dirty on Android"))

        // The installed handler is called directly instead of throwing. The log is read again
        // right after the call, so the crash line has to be in the file by the time the handler
        // returns.
        Thread.getDefaultUncaughtExceptionHandler()!!
            .uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        assertTrue(log.readText().contains("crash on ${Thread.currentThread().name}: java.lang.IllegalStateException"))
    }
}
