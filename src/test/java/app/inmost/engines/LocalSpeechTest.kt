/*
 * Runs LocalSpeech on synthetic 16 kHz float audio. It checks whole-take transcription with the
 * bundled model, and the NoEngine answer when a model file is missing. It also checks live partial
 * words from both the streaming zipformer and the bundled model's repeated decoding.
 * ModelStore.install lays out a model's files at their listed sizes so the store counts them as
 * downloaded. heardLive feeds a fixed recording to LiveTranscript and returns the first text it
 * shows.
 */
package app.inmost.engines

import app.inmost.dictation.LiveTranscript
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/** [model] as a finished download leaves it: each file at its size, [tokens] in its tokens file, verified. */
internal fun ModelStore.install(model: VoiceModel, tokens: String) {
    val dir = dir(model).apply { mkdirs() }
    for (f in model.files) RandomAccessFile(File(dir, f.name), "rw").use {
        // Only the tokens file gets content: the given token text, padded with spaces to the
        // file's size.
        if (f.role == ModelFile.Role.TOKENS) it.write(tokens.padEnd(f.bytes.toInt()).toByteArray())
        // setLength sets every file to exactly f.bytes, cutting a longer token text or extending
        // the others with unwritten bytes.
        it.setLength(f.bytes)
    }
    // The VERIFIED file holds the model id, which marks the download as checked.
    File(dir, ModelStore.VERIFIED).writeText(model.id)
}

@RunWith(RobolectricTestRunner::class)
class LocalSpeechTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = ModelStore.of(app)

    /** [quiet] seconds of silence, [loud] seconds of a 440 Hz tone, [quiet] seconds of silence. */
    private fun take(quiet: Double, loud: Double): FloatArray {
        val q = FloatArray((quiet * 16000).toInt())
        // The tone has amplitude 0.3 and 440 cycles a second. The same silence array q pads both
        // ends.
        return q + FloatArray((loud * 16000).toInt()) { 0.3f * sin(2 * Math.PI * 440 * it / 16000).toFloat() } + q
    }

    @Test
    fun thePhoneHearsATakeWithTheBundledModel() {
        val speech = LocalSpeech(app)
        // One second of zeros is heard as Silent.
        assertEquals(LocalSpeech.Heard.Silent, speech.transcribeTake(FloatArray(16000)))
        val dir = File(app.filesDir, "models/whisper-tiny.en")
        assertTrue(File(dir, "tiny.en-encoder.int8.onnx").length() > 0)
        val heard = speech.transcribeTake(take(0.5, 0.5))
        assertTrue(heard is LocalSpeech.Heard.Words && heard.text.isNotBlank())

        File(dir, "tiny.en-tokens.txt").delete()
        // With its tokens file deleted, the bundled model still counts as installed, but no engine
        // can be built from it.
        assertEquals(LocalSpeech.Heard.NoEngine(installed = true), LocalSpeech(app).transcribeTake(take(0.5, 0.5)))
    }

    @Test
    fun liveWordsStreamFromTheZipformer() {
        val zipformer = Models.byId("zipformer-streaming")!!
        store.install(zipformer, "hello 0\nthere 1\n")
        // Picking the zipformer in the prefs makes the next LocalSpeech start its takes with it.
        AppPrefs(SharedPrefsStore(app)).model = zipformer.id

        val speech = LocalSpeech(app)
        val live = speech.startTake()
        assertEquals(200L, live.intervalMillis)
        val recording = take(0.5, 0.5)
        assertTrue(heardLive(live, recording).isNotBlank())
        // The final transcription gets the recording plus 0.25 s more tone, together with the live
        // stream, and must give two words with the first capitalized.
        val heard = speech.transcribeTake(recording + take(0.0, 0.25), live)
        assertTrue(heard is LocalSpeech.Heard.Words && heard.text.split(" ").size == 2 && heard.text[0].isUpperCase())
    }

    @Test
    fun liveWordsRedecodeTheBundledModel() {
        val live = LocalSpeech(app).startTake()
        // The bundled model refreshes its live words every 900 ms, against 200 ms for the
        // streaming zipformer.
        assertEquals(900L, live.intervalMillis)
        assertTrue(heardLive(live, take(0.5, 0.5)).isNotBlank())
    }

    /** The first words [LiveTranscript] shows while [recording] is captured. */
    private fun heardLive(live: PartialWords, recording: FloatArray): String {
        val shown = LinkedBlockingQueue<String>()
        // The recording supplier always returns the whole array, and each text shown is put on the
        // queue.
        val transcript = LiveTranscript(live, { recording }, { shown.put(it) })
        transcript.start()
        try {
            // Waits up to five seconds. On timeout an empty string comes back, which fails the
            // callers' isNotBlank checks.
            return shown.poll(5, TimeUnit.SECONDS) ?: ""
        } finally {
            // Stops the transcript whether or not any words arrived.
            transcript.stop()
        }
    }
}
