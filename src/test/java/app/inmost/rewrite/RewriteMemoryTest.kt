/*
 * Checks that the rewrite engine's loaded model is released on a low-memory trim but kept when
 * only the UI is hidden, and that the next tidy loads it again. Whether the weights are loaded is
 * judged by finding their file among the process's open descriptors under /proc/self/fd, so the
 * test needs a Linux proc filesystem.
 */
package app.inmost.rewrite

import android.content.ComponentCallbacks2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class RewriteMemoryTest {

    /** Whether this process holds [file] open: the native runtime keeps a loaded model's weights open. */
    private fun holds(file: File): Boolean =
        File("/proc/self/fd").listFiles().orEmpty().any {
            // A descriptor can close between listing and reading its link; any failure counts as
            // not holding the file, and comparing against the canonical path avoids mismatches
            // from symbolic links in filesDir.
            runCatching { Files.readSymbolicLink(it.toPath()).toString() == file.canonicalPath }.getOrDefault(false)
        }

    private fun freedWithin(file: File, ms: Long): Boolean {
        val until = System.currentTimeMillis() + ms
        // Polls every 20 ms until the file is released or the deadline passes, then checks once
        // more for the answer.
        while (holds(file) && System.currentTimeMillis() < until) Thread.sleep(20)
        return !holds(file)
    }

    @Test
    fun memoryTrimFreesTheLoadedModel() {
        val app = RuntimeEnvironment.getApplication()
        val weights = File(app.filesDir, "model.gguf").apply { writeText("weights") }
        val style = RewriteStyleCatalog.of(app).default
        // On the test host, nativeLibraryDir may be null, in which case an empty directory is
        // passed.
        val engine = LlamaRuntime.engine(weights, app.applicationInfo.nativeLibraryDir ?: "", style)

        assertEquals("send the report today", engine.tidy("um send the report today", 2_000))
        assertTrue(holds(weights))
        // A hidden screen alone keeps the model.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        // Still held after 300 ms of polling means the UI_HIDDEN trim did not release it.
        assertTrue(!freedWithin(weights, 300))
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW)
        assertTrue(freedWithin(weights, 2_000))
        // The next rewrite loads it again.
        assertEquals("send the report today", engine.tidy("send the report today", 2_000))
        assertTrue(holds(weights))
    }
}
