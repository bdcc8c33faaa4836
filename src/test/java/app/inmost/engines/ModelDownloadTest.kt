/*
 * Checks ModelDownload against a two-file set served from memory. A truncated file fails the
 * download as stopped and leaves no partial files, and a retry fetches only what is still missing.
 * A file whose content changed is refused, and a set too large for the phone is refused as well.
 * The open lambda records each fetched name, and serve is reassigned between calls to change what
 * comes back.
 */
package app.inmost.engines

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ModelDownloadTest {
    /**
     * a.onnx is 3000 bytes counting 0 to 255 and wrapping; tokens.txt is 8 bytes.
     */
    private val bytes = mapOf("a.onnx" to ByteArray(3000) { it.toByte() }, "tokens.txt" to "hello 0\n".toByteArray())

    private class Set(override val files: List<ModelFile>) : ModelSet {
        override val id = "test-set"
        override val source = "https://models.example/test-set"
    }

    /**
     * Each file's expected hash is the lower-case hex SHA-256 of the bytes served.
     */
    private val set = Set(bytes.map { (name, b) ->
        ModelFile(ModelFile.Role.WEIGHTS, name, b.size.toLong(),
            MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) })
    })

    @Test
    fun aStoppedDownloadResumesAndAChangedFileIsRefused() {
        val store = ModelStore.of(RuntimeEnvironment.getApplication())
        // A .part file under another model's folder, which the failed download is expected to
        // remove.
        val stranded = File(store.root, "other/x.onnx.part").apply { parentFile.mkdirs(); writeText("half") }
        val fetched = mutableListOf<String>()
        var serve = { name: String -> bytes.getValue(name) }
        val download = ModelDownload(store, open = { url ->
            val name = url.substringAfterLast('/').also { fetched += it }
            serve(name).inputStream()
        })

        // tokens.txt is served with only 3 of its 8 bytes.
        serve = { name -> bytes.getValue(name).let { if (name == "tokens.txt") it.copyOf(3) else it } }
        assertEquals(DownloadOutcome.Failed(ModelDownload.STOPPED, network = true), download.download(set))
        assertFalse(stranded.exists())
        assertFalse(File(store.dir(set), "tokens.txt.part").exists())

        serve = { name -> bytes.getValue(name) }
        assertEquals(DownloadOutcome.Ready(store.dir(set)), download.download(set))
        // a.onnx was fetched only once: the retry kept it and fetched only tokens.txt again.
        assertEquals(listOf("a.onnx", "tokens.txt", "tokens.txt"), fetched)
        assertTrue(store.installed(set))

        File(store.dir(set), "tokens.txt").delete()
        // Reversed bytes keep each length but change the hash.
        serve = { name -> bytes.getValue(name).reversedArray() }
        assertEquals(DownloadOutcome.Failed(ModelDownload.CHANGED, changed = true), download.download(set))
        assertFalse(store.installed(set))

        // A single file of 2^60 bytes, far beyond any phone's free space.
        val huge = Set(listOf(ModelFile(ModelFile.Role.WEIGHTS, "w", 1L shl 60, "")))
        val refused = download.download(huge) as DownloadOutcome.Failed
        assertTrue(refused.sentence.startsWith("This phone needs about"))
    }
}
