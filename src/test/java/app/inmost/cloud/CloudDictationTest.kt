/*
 * Checks that a SpeechEngine picking cloud turns each take into words, or into a CloudFailed
 * sentence saying why the recording was kept. The nested heard helper builds a fresh
 * CloudSettings, CloudDictation and SpeechEngine on every call. It writes the given audio to one
 * shared take file and sets the take's frame count to the asked length at 50 frames a second. What
 * the dictation host answers is swapped through StandIn.host between calls. Retention is capped at
 * two kept takes so the final count can be checked.
 */
package app.inmost.cloud

import app.inmost.dictation.AudioStats
import app.inmost.dictation.Heard
import app.inmost.dictation.Recorder
import app.inmost.dictation.SpeechEngine
import app.inmost.dictation.TakeEngine
import app.inmost.engines.LocalSpeech
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.CloudStandIn
import standin.StandIn

@RunWith(RobolectricTestRunner::class)
class CloudDictationTest {
    /** A phone engine that hears [text]. */
    private class Phone(val text: String) : TakeEngine {
        /**
         * Ignores the take and the live stream and answers with the text given at construction, so
         * a Words result with that text shows the phone engine answered.
         */
        override fun hear(take: Recorder.Take, live: LocalSpeech.TakeStream?): Heard = Heard.Words(text)
    }

    @Test
    fun aTakeGoesThroughTheCloudOrIsKeptWithTheReason() {
        StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        val kept = File(app.filesDir, CloudDictation.KEPT_TAKES)
        val file = File(app.cacheDir, "take.wav")
        val take = Recorder.Take(file, AudioStats(frames = 60, voicedFrames = 40, peak = 0.25f, rmsDb = -20f), FloatArray(0))
        // The default audio is 0.5 s of tone, 0.4 s of silence and 0.3 s of tone. The default
        // phone answer is empty, and the default MemoryVault holds an id in memory.
        fun heard(client: CloudClient = CloudClient(), seconds: Int = 1, phone: String = "", vault: CloudVault = MemoryVault(), audio: ByteArray = wav(0.5, -0.4, 0.3)): Heard {
            file.writeBytes(audio)
            val settings = CloudSettings(vault).apply { enabled = true }
            val cloud = CloudDictation(settings, client, kept, limits = { CloudDictation.Retention(count = 2) })
            // seconds becomes frames at 50 a second: the default 1 gives 50 frames, and 301 gives
            // 15050, which the cloud refuses as too long.
            return SpeechEngine(Phone(phone), cloud).pick().hear(take.copy(stats = take.stats.copy(frames = seconds * 50)), null)
        }

        assertEquals(Heard.Words("five three"), heard())
        // wav(-1.0) is one second of zeros, so the cloud hears no speech.
        assertEquals(Heard.CloudFailed("Cloud heard no speech. The recording is saved."), heard(audio = wav(-1.0)))
        assertEquals(Heard.CloudFailed("That recording is too long for cloud. The recording is saved."), heard(seconds = 301))
        assertEquals(Heard.CloudFailed("Cloud is unreachable. The recording is saved."), heard(CloudClient("https://down.dictation.example")))
        // With the same unreachable client but a phone engine that hears words, the phone's words
        // come back instead of the failure. With the empty phone answer in the line above, the
        // failure sentence was returned.
        assertEquals(Heard.Words("heard on the phone"), heard(CloudClient("https://down.dictation.example"), phone = "heard on the phone"))
        // The finally block puts back a CloudStandIn without the one-second limit, even when the
        // assertion fails, so later calls are not cut off.
        StandIn.host("api.dictation.example", CloudStandIn(limitSeconds = 1.0))
        try {
            assertEquals(Heard.CloudFailed("Cloud minutes are used up. The recording is saved."), heard())
        } finally {
            StandIn.host("api.dictation.example", CloudStandIn())
        }
        // Several calls above kept a take, but Retention(count = 2) leaves only two files in the
        // folder.
        assertEquals(2, kept.list()!!.size)
        // Without an id the cloud is not asked: the phone hears the take.
        assertEquals(Heard.Words("phone"), heard(phone = "phone", vault = KeystoreVault(app)))
        // Built without enabled = true and with the keystore vault, which keeps no id under
        // Robolectric.
        val keystore = CloudDictation(CloudSettings(KeystoreVault(app)), keptTakes = kept)
        // transcribe gives a failure, and kept saves the file for it and returns the sentence
        // shown to the user.
        assertEquals("Cloud is missing this phone's id. The recording is saved.", keystore.transcribe(file, take.stats).failure!!.let { keystore.kept(file, it) })
    }
}
