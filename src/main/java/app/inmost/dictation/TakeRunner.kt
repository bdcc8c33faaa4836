package app.inmost.dictation

import android.util.Log
import app.inmost.engines.LocalSpeech
import kotlin.concurrent.thread
import kotlin.math.roundToInt

/**
 * Runs a take: the microphone on the press, the engine on the stop, and
 * a verdict handed back once both are done.
 *
 * A thread asks the engine, the settle runs, and one closure is posted
 * back. The UI thread is reached through [post] only, which keeps
 * `android.os.Handler` out of this class.
 */
class TakeRunner(
    private val mic: MicOwner,
    private val owner: String,
    private val post: (Runnable) -> Unit,
) {

    private var session: DictationGate.Session? = null

    // Armed under the same lock that opens the microphone, and disarmed
    // by whichever of cancel/release/stop gets there first.
    @Volatile private var recording = false

    val listening: Boolean get() = recording

    /**
     * Opens the microphone for this owner and arms a fresh gate session.
     * A press while a take is already recording is answered Busy
     * without touching the microphone.
     */
    @Synchronized
    fun start(): MicOwner.TakeStart {
        if (recording) return MicOwner.TakeStart.Busy

        val opened = mic.start(owner)
        // Only a real start arms the runner. On Busy or a refusal, recording stays false, so a
        // later stop or cancel returns without touching the microphone.
        if (opened == MicOwner.TakeStart.Started) {
            recording = true
            session = DictationGate.Session()
        }
        return opened
    }

    /**
     * Closes the microphone and judges what it caught.
     *
     * A lost take or one with no voice is answered at once through
     * [onDone]. Otherwise the engine hears the take on its own thread
     * and the result is posted back through [post]. The stream is
     * cancelled on every path, and the recording is discarded once the
     * engine is done with it.
     */
    fun stop(engine: TakeEngine, stream: LocalSpeech.TakeStream? = null, onDone: (TakeResult) -> Unit) {
        // The look at [recording] and the disarming are one decision.
        val session = synchronized(this) {
            // This return leaves stop itself, not just the lock block, so a second stop only
            // cancels its stream and never reaches the microphone.
            if (!recording) {
                // Nothing to finish: a second stop, or a stop after the
                // take was already canceled or released.
                stream?.cancel()
                return
            }

            recording = false
            // Cleared under the lock that guards it, so the next press
            // arms a fresh session.
            val armed = this.session
            this.session = null
            // There is always a session to settle against, even if none was armed.
            armed ?: DictationGate.Session()
        }

        // This runs after the lock is released. Recording is already false, so a cancel arriving
        // now returns at once.
        val take = mic.stop(owner)
        if (take == null) {
            // The microphone has no take to hand back, so there is no
            // audio and no stats for the rules to look at.
            stream?.cancel()
            // Unlike an engine result, this is answered on the caller's thread, not through post.
            onDone(TakeResult.Lost(mic.closed()))

            return
        }

        val stats = take.stats

        if (!stats.hasSpeech) {
            // Refused before the engine ever sees it.
            Log.w(TAG, "no voiced frames in %.2fs".format(stats.seconds))
            stream?.cancel()
            Recorder.discard(take)
            onDone(TakeResult.Refused(Rejection.NO_VOICE, stats))
            return
        } else thread(name = "inmost-take") {
            // The engine may wait on the network, so it is heard off the
            // caller's thread. Whatever it answers, the stream is closed
            // and the recording discarded before the result goes back.
            val result = try {
                engine.hear(take, stream)
            } finally {
                // A failing cancel is logged rather than thrown, so the recording is still
                // discarded below.
                runCatching { stream?.cancel() }
                    .exceptionOrNull()
                    ?.let { Log.w(TAG, "the take's stream would not close", it) }
                Recorder.discard(take)
            }
            // The session taken under the lock travels with the take, and settle runs inside the
            // posted closure.
            post(Runnable { onDone(settle(result, stats, session)) })
        }
    }

    /**
     * Throws away a take that is still recording: the gate session is
     * cancelled and the microphone is told the person canceled.
     */
    @Synchronized
    fun cancel() {
        // With nothing recording, cancel leaves the microphone alone, unlike release.
        if (!recording) return

        recording = false
        session?.cancel()
        session = null
        mic.cancel(owner, TakeLog.CANCELED)
    }

    /**
     * Gives the microphone back without judging the take, whether or
     * not one is recording.
     */
    @Synchronized
    fun release() {
        // This is unconditional. The microphone is given back even when no take is recording.
        recording = false
        session?.cancel()
        session = null

        mic.release(owner)
    }

    fun closed(): Boolean = mic.closed()

    /** The audio so far, answered by the microphone. */
    fun partialSamples(): FloatArray = mic.partialSamples()

    fun partialSamplesSince(first: Int): PcmTail = mic.partialSamplesSince(first)

    fun length(): TakeLength = mic.length()

    /** Turns what the engine heard into a verdict, asking the gate about any words. */
    private fun settle(heard: Heard, stats: AudioStats, session: DictationGate.Session): TakeResult {
        // A canceled session outranks whatever the engine heard, words included.
        if (session.isCanceled) return TakeResult.Refused(Rejection.CANCELED, stats)

        return when (heard) {
            // The cloud engine failed and said so.
            is Heard.CloudFailed -> TakeResult.CloudFailed(heard.sentence, stats)

            // There was no engine to ask.
            is Heard.NoEngine -> TakeResult.NoEngine(
                status = TakeNotice.engineStatus(heard.installed),
                sentence = TakeNotice.engine(heard.installed),
                stats = stats,
            )

            is Heard.Words -> {
                // The gate judges the words before they may reach a field.
                val rejection = DictationGate.judge(heard.text, stats, session)

                if (rejection == null) {
                    // Seconds are rounded to the nearest whole, so 4.4s gives 4 and 2.5s gives 3.
                    TakeResult.Words(heard.text, stats.seconds.roundToInt(), stats)
                } else {
                    TakeResult.Refused(rejection, stats)
                }
            }
        }
    }

    private companion object {
        const val TAG = "InmostTake"
    }
}
