package app.inmost.dictation

import android.content.Context
import app.inmost.feedback.Diagnostics

/**
 * The phone has one microphone, so the microphone has exactly one
 * holder. The owner is a tag naming who opened it, and only that owner
 * may stop or cancel the take.
 */
class MicOwner(
    private val recorder: Recorder,
    private val log: (String) -> Unit = {},
) {
    /** The tag of the owner holding the take, or null. */
    private var holder: String? = null

    interface TakeStart {
        object Started : TakeStart
        object Busy : TakeStart
        object Unavailable : TakeStart
    }

    /** Fired when the capture ends. */
    @Volatile
    var onCaptureClosed: (() -> Unit)? = null

    /** Open the microphone for [owner], unless somebody already holds it. */
    @Synchronized
    fun start(owner: String): TakeStart {
        // The holder itself is also refused a second take.
        if (holder != null) {
            // A refused take leaves a line in the log.
            log(TakeLog.micRefused(TakeLog.REFUSED_BUSY))
            return TakeStart.Busy
        }
        // A failed start leaves no holder, so the next start may try again.
        if (recorder.start() == null) return TakeStart.Unavailable

        holder = owner
        return TakeStart.Started
    }

    /** Only the holder may close it. */
    @Synchronized
    fun stop(owner: String): Recorder.Take? {
        if (holder != owner) return null
        // Cleared before stopping, so the microphone counts as free even if the recorder throws.
        holder = null
        return recorder.stop()
    }

    @Synchronized
    fun cancel(owner: String, why: String) {
        if (holder != owner) return
        holder = null
        recorder.cancel(why)
    }

    /** Cancels the take of [owner], if it holds one. */
    @Synchronized
    fun release(owner: String) = cancel(owner, TakeLog.STOPPED_WITH_APP)

    /** How much the capture has seen. */
    fun length(): TakeLength = recorder.length()

    /** Whether anyone holds the microphone. */
    @Synchronized
    fun held(): Boolean = holder != null

    fun closed(): Boolean = recorder.closed()

    /** What has been captured so far. */
    fun partialSamples(): FloatArray = recorder.partialSamples()

    /** The samples after [first], with the count and take they came from. */
    fun partialSamplesSince(first: Int): PcmTail = recorder.partialSamplesSince(first)

    companion object {
        const val BUSY =
            "Another dictation is using the microphone"

        @Volatile
        private var shared: MicOwner? = null

        /** The one [MicOwner] in the process, built on first use. */
        fun of(context: Context): MicOwner = shared ?: synchronized(this) {
            // Checked again under the lock so two first calls racing each other build one owner.
            shared ?: run {
                // Uses the application context, so the process-wide owner holds no Activity.
                val app = context.applicationContext
                val record: (String) -> Unit = { Diagnostics.of(app).write(it) }
                // The recorder's callback needs the owner, and the owner needs the recorder. The
                // callback reads owner only when it fires, which is after owner is assigned below.
                lateinit var owner: MicOwner
                val recorder = Recorder(
                    directory = app.getExternalFilesDir("recordings") ?: app.filesDir,
                    log = record,
                    onCaptureClosed = { owner.onCaptureClosed?.invoke() },
                )
                owner = MicOwner(recorder, record)
                shared = owner
                owner
            }
        }
    }
}
