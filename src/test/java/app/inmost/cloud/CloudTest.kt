/*
 * Drives the settings screen under Robolectric. It checks that tapping the cloud model turns cloud
 * dictation on only after the usage check passes, and otherwise shows why not. It also checks that
 * the privacy page words the trial allowance from the stored trial state. Several helpers are used
 * by other tests as well: MemoryVault keeps ids in a map, wav builds 16 kHz mono PCM with a
 * header, and the texts extensions collect the strings on screen. VaultSettings reads its vault
 * from a companion field, so settings() sets that field before each activity is built.
 */
package app.inmost.cloud

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.inmost.billing.Entitlement
import app.inmost.engines.Models
import app.inmost.engines.VoiceModel
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SettingsPage
import app.inmost.settings.SharedPrefsStore
import app.inmost.trial.FileTrialStore
import app.inmost.trial.FreeWords
import app.inmost.trial.TrialState
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.CloudStandIn
import standin.StandIn
import standin.reply

/** The vault a phone with a working keystore has: Robolectric offers no AndroidKeyStore. */
class MemoryVault : CloudVault {
    private val values = HashMap<String, String>()
    override fun get(key: String): String? = values[key]
    override fun put(key: String, value: String?) {
        // Putting null removes the key, so get then returns null, as for a key never put.
        if (value == null) values.remove(key) else values[key] = value
    }
}

/** A 16 kHz mono WAV: a tone for each positive length in seconds, silence for each negative one. */
fun wav(vararg stretches: Double): ByteArray {
    val pcm = ByteArrayOutputStream()
    // Each stretch writes |seconds| × 16000 samples; for example, 0.5 gives 8000 samples, or 16000
    // bytes.
    for (seconds in stretches) repeat((kotlin.math.abs(seconds) * 16_000).toInt()) { i ->
        val s = if (seconds > 0) (8000 * sin(i * 0.1)).toInt() else 0
        // Writes the sample low byte first, as 16-bit little-endian. Masking keeps the
        // two's-complement bytes of negative samples.
        pcm.write(s and 0xFF); pcm.write((s shr 8) and 0xFF)
    }
    val data = pcm.toByteArray()
    // The RIFF size is 36 plus the data length. Then come a 16-byte fmt chunk with format 1 (PCM),
    // one channel, 16000 Hz, 32000 bytes a second, 2-byte frames and 16 bits, and finally the data
    // length. The header is exactly 44 bytes, the count Phone.speak skips.
    return ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        .put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVEfmt ".toByteArray()).putInt(16)
        .putShort(1).putShort(1).putInt(16_000).putInt(32_000).putShort(2).putShort(16)
        .put("data".toByteArray()).putInt(data.size).array() + data
}

/** Settings with the vault a test hands it, or the real one. */
class VaultSettings : SettingsActivity() {
    /**
     * Falls back to the activity's own vault when the test left the field null.
     */
    override fun vault(): CloudVault = vault ?: super.vault()

    companion object {
        // Lives on the class, so it outlives each activity. Every settings() call overwrites it,
        // including with null.
        var vault: CloudVault? = null
    }
}

/** Every text shown in this view. */
fun View.texts(): List<String> = when (this) {
    is TextView -> listOf(text.toString())
    is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    else -> emptyList()
}

/** Every text the activity shows. */
fun Activity.texts(): List<String> = window.decorView.texts()

@RunWith(RobolectricTestRunner::class)
class CloudTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun settings(page: SettingsPage, vault: CloudVault? = null): VaultSettings {
        VaultSettings.vault = vault
        val intent = Intent(app, VaultSettings::class.java).putExtra(SettingsActivity.EXTRA_PAGE, page.name)
        // setup() creates, starts and resumes the activity, so the page is drawn before its texts
        // are read.
        return Robolectric.buildActivity(VaultSettings::class.java, intent).setup().get()
    }

    /** Taps the row of [model] and waits for what its tap started. */
    private fun VaultSettings.tap(model: VoiceModel) {
        // Matches every clickable view whose subtree shows the model's name, a parent before its
        // children. last() therefore picks a nested clickable over the row that holds it.
        fun rows(view: View): List<View> =
            (if (view.hasOnClickListeners() && view.texts().contains(model.name)) listOf(view) else emptyList()) +
                ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { rows(group.getChildAt(it)) } } ?: emptyList())
        val row = rows(window.decorView).last()
        row.performClick()
        // Polls up to 200 times with 25 ms sleeps, about five seconds plus idling, and returns
        // once cloudNote no longer reads "Checking the cloud…".
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cloudNote != "Checking the cloud…") return
            Thread.sleep(25)
        }
    }

    @Test
    fun cloudDictationTurnsOnAfterTheUsageCheckOrSaysWhyNot() {
        StandIn.start()
        // No AndroidKeyStore under Robolectric, so the real vault keeps no id.
        val noId = settings(SettingsPage.Privacy)
        noId.tap(Models.cloud)
        assertTrue(noId.texts().contains("Cloud dictation has no id to ask with on this phone."))
        assertFalse(noId.cloud.enabled)

        val vault = MemoryVault()
        val down = settings(SettingsPage.Privacy, vault)
        // Every request to that host gets a 503 with no body. The finally block restores the usual
        // handler, so the later pages find the cloud up.
        StandIn.host("api.dictation.example") { it.reply(503, null) }
        try {
            down.tap(Models.cloud)
        } finally {
            StandIn.host("api.dictation.example", CloudStandIn())
        }
        assertTrue(down.texts().contains("Cloud is down."))
        assertFalse(down.cloud.enabled)

        val on = settings(SettingsPage.Privacy, vault)
        on.tap(Models.cloud)
        assertTrue(on.cloud.allowsRequest())
        assertTrue(on.texts().contains("IN USE"))

        // Choosing the bundled model on the dictation page turns cloud off, so the active id
        // resolves to the bundled one.
        on.show(SettingsPage.Dictation)
        on.tap(Models.bundled)
        assertFalse(on.cloud.enabled)
        assertEquals(Models.bundled.id, Models.activeId(on.prefs, on.cloud, on.store))
    }

    @Test
    fun privacyPageSaysWhatIsIncludedFromTheTrialState() {
        val prefs = SharedPrefsStore(app)
        val trial = "14 days of unlimited dictation, then 2,000 words a week."
        assertTrue(settings(SettingsPage.Privacy).texts().contains(trial))

        // Twenty days before now is past the 14 days of the trial, so the three recorded words
        // count against the weekly allowance.
        FileTrialStore(prefs, app.filesDir).firstUse = System.currentTimeMillis() - 20 * 86_400_000L
        FreeWords(prefs).record("three words here", TrialState.Free)
        val free = settings(SettingsPage.Privacy).texts()
        assertTrue(free.contains(trial))
        assertTrue(free.contains("3 of 2,000 words used this week."))

        Entitlement.record(prefs)
        // Once an entitlement is recorded, no shown text mentions words, so the allowance lines
        // are gone.
        assertFalse(settings(SettingsPage.Privacy).texts().any { it.contains("words") })
    }
}
