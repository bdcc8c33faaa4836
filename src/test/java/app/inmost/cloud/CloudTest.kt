package app.inmost.cloud

import app.inmost.billing.Entitlement
import app.inmost.settings.SharedPrefsStore
import app.inmost.trial.FileTrialStore
import app.inmost.trial.FreeWords
import app.inmost.trial.Trial
import app.inmost.trial.TrialState
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandIn

/** The vault a phone with a working keystore has: Robolectric offers no AndroidKeyStore. */
class MemoryVault : CloudVault {
    private val values = HashMap<String, String>()
    override fun get(key: String): String? = values[key]
    override fun put(key: String, value: String?) {
        if (value == null) values.remove(key) else values[key] = value
    }
}

/** A 16 kHz mono WAV: a tone for each positive length in seconds, silence for each negative one. */
fun wav(vararg stretches: Double): ByteArray {
    val pcm = ByteArrayOutputStream()
    for (seconds in stretches) repeat((kotlin.math.abs(seconds) * 16_000).toInt()) { i ->
        val s = if (seconds > 0) (8000 * sin(i * 0.1)).toInt() else 0
        pcm.write(s and 0xFF); pcm.write((s shr 8) and 0xFF)
    }
    val data = pcm.toByteArray()
    return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.size).array() + data
}

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    @Before
    fun server() {
        StandIn.start()
    }

    /** The steps of SettingsActivity.activate for the cloud row (its page is not built yet). */
    private fun switchOn(cloud: CloudSettings, client: CloudClient = CloudClient()): String? {
        val credential = cloud.credential() ?: return CloudSwitch.refusal(false, null)
        val refusal = CloudSwitch.refusal(true, (client.usage(credential) as? CloudClient.Answer.Failed)?.failure)
        cloud.enabled = refusal == null
        return refusal
    }

    @Test
    fun cloudSwitchesOnAfterTheUsageCheckOrSaysWhyNot() {
        // No AndroidKeyStore here, so the real vault keeps no id: the switch refuses.
        val keystore = CloudSettings(KeystoreVault(RuntimeEnvironment.getApplication()))
        assertEquals("Cloud is missing this phone's id.", switchOn(keystore))
        assertFalse(keystore.allowsRequest())

        val cloud = CloudSettings(MemoryVault())
        assertEquals("Cloud is unreachable.", switchOn(cloud, CloudClient("https://down.dictation.example")))
        assertFalse(cloud.allowsRequest())
        assertNull(switchOn(cloud))
        assertTrue(cloud.allowsRequest())
    }

    @Test
    fun theCloudHearsATakeAndMetersIt() {
        val cloud = CloudSettings(MemoryVault())
        val client = CloudClient()
        val credential = cloud.credential()!!
        assertEquals(CloudClient.Answer.Ok("five three"), client.transcribe(wav(0.5, -0.4, 0.3), emptyList(), credential, 20_000))
        assertEquals(CloudClient.Answer.Failed(CloudFailure.HEARD_NOTHING), client.transcribe(wav(-1.0), listOf("Inmost"), credential, 20_000))
        assertEquals(2.2, (client.usage(credential) as CloudClient.Answer.Ok).value.usedSeconds, 0.01)
        assertEquals(CloudClient.Answer.Failed(CloudFailure.REJECTED), client.usage(CloudCredential.Install("")))
    }

    @Test
    fun privacyPageSaysWhatIsIncludedFromTheTrialState() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = SharedPrefsStore(app)
        val trial = "14 days of unlimited dictation, then 2,000 words a week."
        assertEquals(trial, CloudIncluded.included(Trial.of(app).state()))
        assertNull(CloudIncluded.week(Trial.of(app).state(), FreeWords.of(app).spent()))

        FileTrialStore(prefs, app.filesDir).firstUse = System.currentTimeMillis() - 20 * 86_400_000L
        FreeWords(prefs).record("three words here", TrialState.Free)
        assertEquals(trial, CloudIncluded.included(Trial.of(app).state()))
        assertEquals("3 of 2,000 words used this week.", CloudIncluded.week(Trial.of(app).state(), FreeWords.of(app).spent()))

        Entitlement.record(prefs)
        assertNull(CloudIncluded.included(Trial.of(app).state()))
    }
}
