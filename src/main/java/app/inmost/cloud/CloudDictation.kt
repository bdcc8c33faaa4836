package app.inmost.cloud

import android.content.Context
import android.util.Log
import app.inmost.dictation.AudioStats
import app.inmost.settings.AppPrefs
import app.inmost.settings.PrefStore
import app.inmost.settings.SharedPrefsStore
import app.inmost.words.Spellings
import java.io.File
import java.io.IOException

/**
 * Cloud dictation for one take: the request, and keeping the recording when the cloud fails.
 *
 * The limits and the spellings are read when each note is sent, so settings changed
 * mid-session take effect on the next one.
 */
internal class CloudDictation(
    private val settings: CloudSettings,
    private val client: CloudClient = CloudClient(),
    private val keptTakes: File,
    private val limits: () -> Retention = { Retention() },
    private val spellings: () -> List<String> = { emptyList() },
    /** How long a note of the given length in seconds waits on the cloud. */
    private val patience: (Double) -> Int = { CloudClient.patienceMs(it) },
) {
    /**
     * What is kept from each cloud take: takes older than [days] days and all but the newest
     * [count] takes are deleted; a zero limit does not apply.
     */
    data class Retention(val days: Int = 0, val count: Int = 0) {
        /** A negative day count means keep nothing. */
        val nothing: Boolean get() = days < 0
    }

    /** Whether the credential gate lets anything leave the phone. */
    fun on(): Boolean = settings.allowsRequest()

    /** The answer and, when there is none, why. */
    data class Outcome(val text: String?, val failure: CloudFailure? = null)

    /** A cloud transcript of [wav], or the reason there is none. */
    fun transcribe(wav: File, stats: AudioStats): Outcome {
        // This is checked first: without a credential nothing is read or sent, whatever the take's
        // size.
        val credential = settings.credential() ?: return Outcome(null, CloudFailure.NO_CREDENTIAL)
        // Over the service's limits nothing is sent.
        if (stats.seconds > CloudContract.Stt.maxAudioSeconds || wav.length() > CloudContract.Stt.maxAudioBytes) {
            return Outcome(null, CloudFailure.TOO_LONG)
        }
        // The whole file is read into memory, and the byte check above bounds its size. A read
        // error becomes REFUSED, so no exception leaves this method.
        val audio = try {
            wav.readBytes()
        } catch (ex: IOException) {
            Log.w(TAG, "could not read ${wav.name}: ${ex.javaClass.simpleName}")
            return Outcome(null, CloudFailure.REFUSED)
        }
        return when (val answer = client.transcribe(audio, spellings(), credential, patience(stats.seconds.toDouble()))) {
            is CloudClient.Answer.Ok -> {
                // Only the length is logged, never the transcript.
                Log.i(TAG, "cloud transcribed ${wav.name}: ${answer.value.length} chars")
                Outcome(answer.value)
            }
            is CloudClient.Answer.Failed -> {
                Log.w(TAG, "cloud refused ${wav.name}: ${answer.failure.name}")
                Outcome(null, answer.failure)
            }
        }
    }

    /** Keeps the take under the retention limits and says why the cloud failed and whether it was kept. */
    fun kept(wav: File, failure: CloudFailure): String =
        failure.sentence(keepTake(wav, keptTakes, limits()) != null)

    companion object {
        // 24 × 60 × 60 × 1000.
        private const val MILLIS_PER_DAY = 86_400_000L
        private const val TAG = "InmostCloud"

        /** The directory, under the app's files, where failed cloud takes are kept. */
        const val KEPT_TAKES = "kept-takes"

        fun forContext(context: Context): CloudDictation {
            // The application context outlives any Activity passed in.
            val app = context.applicationContext
            val prefs = AppPrefs(SharedPrefsStore(app))
            return CloudDictation(
                settings = CloudSettings(KeystoreVault(app)),
                keptTakes = File(app.filesDir, KEPT_TAKES),
                limits = { Retention(prefs.keepTakeDays, prefs.keepTakeCount) },
                spellings = { Spellings.of(prefs) },
            )
        }

        /**
         * Copies a cloud take into [folder], then deletes takes older than [keep.days] days
         * and all but the newest [keep.count] takes. When [keep] means nothing, the recording
         * is deleted instead, along with the folder if it is empty. Returns the kept copy, or
         * null when the input is missing, nothing is kept, or the copy fails.
         */
        fun keepTake(
            wav: File,
            folder: File,
            keep: Retention = Retention(),
        ): File? {
            // A missing recording returns before the keep-nothing branch, so the folder is left
            // alone.
            if (!wav.exists()) return null
            if (keep.nothing) {
                val deleted = wav.delete()
                // The folder is removed only when empty, so takes already kept in it survive.
                if (folder.isDirectory && folder.list()?.isEmpty() == true) folder.delete()
                Log.i(TAG, "recording deleted (keep nothing), deleted=$deleted")
                return null
            }
            folder.mkdirs()
            // The time prefix makes name order the same as copy order, so sorting by name puts the
            // newest last.
            val copy = File(folder, "take-${System.currentTimeMillis()}-${wav.name}")
            return try {
                wav.copyTo(copy, overwrite = true)
                // The list includes the new copy, so a count of 1 keeps only it.
                val takes = folder.listFiles()?.sortedBy { it.name }.orEmpty()
                val expired = if (keep.days > 0) {
                    // The cutoff is measured from the new copy's time. With days = 7 it is
                    // 604,800,000 ms before the copy. The Long constant keeps the product from
                    // overflowing Int.
                    val oldest = copy.lastModified() - keep.days * MILLIS_PER_DAY
                    takes.filter { it.lastModified() < oldest }
                } else emptyList()
                // With count = 3 and five takes, the two oldest by name are deleted.
                val overflow = if (keep.count > 0) takes.dropLast(keep.count) else emptyList()
                (expired + overflow).distinct().forEach { it.delete() }
                Log.i(TAG, "recording kept at ${copy.name}")
                // Failed deletions are ignored, and the copy is still returned.
                copy
            } catch (ex: IOException) {
                Log.w(TAG, "could not keep ${wav.name}: ${ex.javaClass.simpleName}")
                null
            }
        }
    }
}
