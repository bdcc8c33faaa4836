package app.inmost.trial

import android.util.Log
import app.inmost.settings.PrefStore
import java.io.File
import java.io.IOException

/**
 * Keeps the trial's first-use time in both the preferences and a
 * file in app-private storage; the earlier of the two wins, so
 * losing one of them does not restart the trial.
 */
class FileTrialStore(
    private val prefs: PrefStore,
    private val dir: File,
    private val now: () -> Long = { System.currentTimeMillis() },
) : TrialStore {

    // Both records are read on every get and the earlier one wins; legacy records are read only
    // when neither holds a valid instant.
    override var firstUse: Long?
        get() = TrialLedger.earlier(
            instant(prefs.getString(KEY, null)),
            readFile(),
        ) ?: migrated()
        set(value) {
            // A null is ignored, so this setter never clears the first-use record.
            if (value == null) return
            prefs.putString(KEY, value.toString())
            write(value)
        }

    /**
     * Turns the two older seconds-spent records into an equivalent
     * first-use time, so an already-running trial neither restarts
     * nor ends when the record changes. The larger reading wins.
     */
    private fun migrated(): Long? {
        // The larger of the two legacy readings wins: 120 seconds in the preference and 300 in the
        // file gives 300.
        val spent = listOf(legacy(prefs.getString(LEGACY_KEY, null)), legacy(readLegacyFile()))
            .filterNotNull()
            .maxOrNull() ?: return null
        // The start is moved back by the seconds already spent: 3600.5 seconds gives now minus
        // 3,600,500 ms.
        val firstUse = now() - (spent * 1_000).toLong()
        // Writing the new record means later reads find it and no longer reach the legacy records.
        this.firstUse = firstUse
        Log.i(TAG, "trial record migrated: spent=${spent}s firstUse=$firstUse")
        return firstUse
    }

    private fun readFile(): Long? = read(NAME)?.toLongOrNull()
    private fun readLegacyFile(): String? = read(LEGACY_NAME)

    /**
     * Returns the file's trimmed content or null. An unreadable
     * file is logged and read as absent.
     */
    private fun read(name: String): String? =
        try {
            // A missing file throws FileNotFoundException, an IOException, so it also reads as
            // null.
            File(dir, name).readText().trim()
        } catch (e: IOException) {
            Log.w(TAG, "$name is not readable; reading it as absent", e)
            null
        }

    private fun write(value: Long) {
        try {
            file.writeText(value.toString())
        } catch (e: IOException) {
            // The preference still holds the value.
            Log.w(TAG, "the second trial record was not written; only the preference has it", e)
        }
    }

    private val file: File get() = File(dir, NAME)

    companion object {
        private const val TAG = "InmostTrial"
        const val KEY = "trial-first-use"
        const val NAME = "trial-first-use"
        /** Records written by earlier builds, read once to carry a
         *  running trial over to the first-use record. */
        const val LEGACY_NAME = "trial-seconds"
        const val LEGACY_KEY = "trial-seconds"

        /** Smallest value read as an epoch-millis instant. */
        private const val LEGACY_LIMIT = 100_000_000_000L

        // Values below LEGACY_LIMIT read as absent rather than as an instant.
        private fun instant(value: String?): Long? =
            value?.trim()?.toLongOrNull()?.takeIf { it >= LEGACY_LIMIT }

        /** Seconds spent, from a legacy record; null unless finite,
         *  positive and below 100,000,000. */
        private fun legacy(value: String?): Double? =
            value?.trim()?.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 && it < 100_000_000.0 }
    }
}
