package app.inmost.engines

import android.content.Context
import android.util.Log

import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.text.Capitals

import com.k2fsa.sherpa.onnx.OfflineRecognizer

import java.io.File
import java.io.FileOutputStream

/**
 * On-phone speech recognition, run against whichever voice is selected.
 *
 * A take goes in, its words come out.
 *
 * Two engines satisfy that. The one-pass Whisper file decodes a take
 * whole. The streaming Zipformer decodes as audio arrives. The choice is
 * the [SpeechPlan]'s, and whichever it is stays invisible to everything
 * above this class.
 *
 * Recognition runs on the phone only. A phone whose recognizer cannot be
 * made ready is allowed to be silent.
 */
class LocalSpeech(
    private val context: Context,
    private val model: VoiceModel = Models.deviceOf(AppPrefs(SharedPrefsStore(context)), ModelStore.of(context)),
    private val store: ModelStore = ModelStore.of(context),
) {
    companion object {
        const val SAMPLE_RATE = 16000
        const val BYTES_PER_SAMPLE = 2
        private const val TAG = "InmostSpeech"
        private const val MODEL_DIR = "models/whisper-tiny.en"
        private const val MIN_SAMPLES = 1600 // 0.1 s; anything shorter is not decoded

        /** How often a streaming take's text is re-read. */
        private const val STREAM_INTERVAL_MS = 200L

        /** How often a file-engine live note is re-decoded, and so how often the words on screen refresh. */
        private const val REDECODE_MS = 900L

        /**
         * Whether the given voice's weights are on this phone, read without
         * building anything. The bundled model is satisfied by its packaged
         * asset even before it is copied into the store.
         */
        fun weightsOnPhone(context: Context, model: VoiceModel, store: ModelStore = ModelStore.of(context)): Boolean {
            val encoder = model.file(ModelFile.Role.ENCODER) ?: return false
            if (weightsAt(File(store.dir(model), encoder.name))) return true
            // The bundled model counts as present once its packaged asset folder lists anything,
            // even before installBundled has copied the encoder out.
            return model.bundled && context.assets.list(MODEL_DIR)?.isNotEmpty() == true
        }

        /** Whether the encoder file exists and is not empty. */
        private fun weightsAt(encoder: File): Boolean = encoder.exists() && encoder.length() > 0

        /**
         * Converts 16-bit little-endian PCM between [from] and [to] into
         * floats in [-1, 1).
         */
        fun toFloats(pcm: ByteArray, from: Int = 0, to: Int = pcm.size): FloatArray {
            val n = (to - from) / BYTES_PER_SAMPLE
            val out = FloatArray(n)
            var i = from; var j = 0
            while (j < n) {
                val lo = pcm[i].toInt() and 0xFF
                val hi = pcm[i + 1].toInt()
                // The low byte is masked to unsigned and the high byte keeps its sign, so bytes
                // 0x00,0x80 give -32768 (-1.0) and 0xFF,0x7F give 32767 (about 0.99997). An odd
                // trailing byte is dropped by the halving above.
                out[j++] = ((hi shl 8) or lo) / 32768f
                i += BYTES_PER_SAMPLE
            }
            return out
        }
    }

    /**
     * What happened to a take, as the caller needs to hear it. The three
     * cases are different to the person dictating, so they are not one
     * answer: "heard nothing" and "couldn't listen" are not the same
     * sentence on the screen.
     */
    sealed interface Heard {
        val text: String

        /** The engine ran and found no words. The honest blank. */
        data object Silent : Heard { override val text = "" }

        /**
         * The engine could not be run at all. [installed] separates a model
         * that is not there from one that is there but would not load - the
         * two have different remedies, so the words on the screen are allowed
         * to name which.
         */
        data class NoEngine(val installed: Boolean) : Heard { override val text = "" }

        data class Words(override val text: String) : Heard
    }

    /** Speech as it arrives, held for the length of one take. */
    interface TakeStream {
        /** The take is over; the words as the decode hears them. Null when nothing would say them. */
        fun finish(samples: FloatArray): String?

        /** The take is gone. Nothing will read it. */
        fun cancel()
    }

    /**
     * Whichever voice is picked, or the bundled one when the pick's weights
     * are not installed.
     */
    private val chosen: VoiceModel by lazy {
        // A downloadable selection whose weights are gone steps back to the
        // bundled model rather than going silent, and says so.
        val resolved = if (model.bundled || store.installed(model)) model else Models.bundled
        // The ids are compared, so falling back to the bundled model is logged only when the pick
        // really changed.
        if (resolved.id != model.id) {
            Log.w(TAG, "${model.id} is not installed, using ${resolved.id}")
        }
        resolved
    }

    /**
     * Which engine can hear, or whether none can and why, answered once.
     * Everything below reads this, so a model that cannot be heard is
     * refused in one place.
     */
    private val plan: SpeechPlan.Result by lazy { plan() }

    /**
     * Nullable: a plan can refuse, and a refused model gets no engine
     * built. A recognizer that fails to construct is null as well.
     */
    private val offline: OfflineRecognizer? by lazy {
        (plan as? SpeechPlan.Result.Ready)?.let {
            try {
                OfflineRecognizer(config = it.config)
            } catch (e: Exception) {
                Log.e(TAG, "recognizer unavailable", e)
                null
            }
        }
    }

    /** The engine that hears words as they come, when the plan is a streaming one. */
    private val online: StreamingSpeech? by lazy {
        (plan as? SpeechPlan.Result.Streaming)?.let { StreamingSpeech(it.config) }
    }

    private fun plan(): SpeechPlan.Result {
        return try {
            val dir = if (chosen.bundled) installBundled() else store.dir(chosen)
            // This is set before the refusal check, so a refusal caused by missing weights reads
            // false here. It is only meaningful once the plan lazy has run.
            weightsOnPhone = present(chosen, dir)
            // A model whose weights are not on the phone has no engine to build.
            if (!weightsOnPhone) {
                Log.e(TAG, "${chosen.name} has no weights on this phone, so no take can be heard")
                return SpeechPlan.Result.Refused("${chosen.name} has no weights on this phone.")
            }
            SpeechPlan.build(chosen, dir).also {
                if (it is SpeechPlan.Result.Refused) Log.e(TAG, it.sentence)
            }
        } catch (e: Exception) {
            // Unpacking the assets can throw as well as planning; either ends
            // in a refusal rather than escaping the lazy.
            Log.e(TAG, "recognizer unavailable", e)
            // Every failure in here, including an asset copy that throws, becomes a refusal. The
            // lazy then holds it, so the plan is not retried on this instance.
            SpeechPlan.Result.Refused("${model.name} could not be loaded.")
        }
    }

    // Whether the chosen voice's weights are in place, for the reason a take
    // was refused.
    @Volatile var weightsOnPhone: Boolean = false
        private set

    private fun present(model: VoiceModel, dir: File): Boolean =
        model.file(ModelFile.Role.ENCODER)?.let { weightsAt(File(dir, it.name)) } ?: false

    /**
     * The first call builds the plan, which may copy the bundled assets and construct a
     * recognizer. It is not a cheap query.
     */
    fun ready(): Boolean = when (plan) {
        is SpeechPlan.Result.Ready -> offline != null
        is SpeechPlan.Result.Streaming -> online?.ready() == true
        is SpeechPlan.Result.Refused -> false
    }

    /** For a one-shot take - the whole buffer in one call. */
    fun transcribe(samples: FloatArray): String = transcribeTake(samples).text

    /** Opens a live take whose words can be read while the recording grows. */
    fun startTake(): LiveTake = LiveTake()

    /**
     * A take's words as the take grows, and the words it leaves with.
     *
     * A streaming model is fed the recording as it arrives and its
     * running transcript is read; without a stream the whole recording
     * is decoded again every pass.
     */
    inner class LiveTake : PartialWords, TakeStream {
        private var stream: StreamingTake? = null
        // Set even when opening fails, so a stream that would not open is tried once only. After
        // that the take falls back to re-decoding the whole recording.
        private var opened = false

        @Synchronized
        private fun stream(): StreamingTake? {
            // A closed take never opens a stream again, even if it was never opened before being
            // closed.
            if (!opened && !closed) {
                opened = true
                stream = openStream()
            }
            return stream
        }

        /** The engine's own gait: a stream is re-read more often than a file decode is repeated. */
        override val intervalMillis: Long get() = if (stream() != null) STREAM_INTERVAL_MS else REDECODE_MS

        /** The words so far: the stream's running transcript, or a whole decode of [recording]. */
        override fun text(recording: FloatArray): String {
            // With no stream, each tick decodes the whole recording again, which is why
            // REDECODE_MS is longer than STREAM_INTERVAL_MS.
            val take = stream() ?: return transcribe(recording)
            take.feed(recording)
            return cased(take.words())
        }

        override fun finish(samples: FloatArray): String? {
            // A take with no stream answers null, which transcribeTake reports as an engine that
            // would not load.
            val open = stream() ?: return null
            return try {
                open.finish(samples)
            } finally {
                // A take is one decode, and one alone.
                close()
            }
        }

        override fun cancel() = close()

        private var closed = false

        /** A note is discarded while a tick is between [cancel] and its next beat, and a released one while [finish] runs. Both must find the stream gone rather than open another one. */
        @Synchronized
        private fun close() {
            // Idempotent, so a cancel followed by a finish, or a second cancel, releases the
            // stream only once.
            if (closed) return
            closed = true
            stream?.release()
            stream = null
        }
    }

    /**
     * Decode a take from a recording that has already been made.
     *
     * A streaming take that has been watching the note is finished
     * against [samples]; a file model decodes them whole, and a take none
     * was ever started for gets a one-shot stream.
     */
    @Synchronized
    fun transcribeTake(samples: FloatArray, take: TakeStream? = null): Heard {
        if (samples.size < MIN_SAMPLES) {
            Log.w(TAG, "refusing ${samples.size} samples: too short to decode")
            return Heard.Silent
        }
        // Reading the plan here forces it before weightsOnPhone is read below, so the installed
        // flag reflects this voice.
        val engine = plan
        // Say it, rather than just refuse quietly: there is otherwise no
        // way to see from the device that nothing can be heard and why.
        if (engine is SpeechPlan.Result.Refused) {
            Log.w(TAG, engine.sentence)
            // Not "installed, but would not load" when the truth is "not
            // installed" - the question that matters on the screen.
            return Heard.NoEngine(installed = weightsOnPhone)
        }
        val raw = when (engine) {
            is SpeechPlan.Result.Ready -> decodeOffline(samples) ?: return Heard.NoEngine(installed = true)
            is SpeechPlan.Result.Streaming -> decodeStreaming(samples, take) ?: return Heard.NoEngine(installed = true)
            is SpeechPlan.Result.Refused -> return Heard.NoEngine(installed = weightsOnPhone)
        }
        // Casing happens before trimming. Text that is only whitespace becomes Silent, not empty
        // Words.
        val text = cased(raw).trim()
        return if (text.isEmpty()) Heard.Silent else Heard.Words(text)
    }

    /**
     * The one-pass decode every file model gives. Creates a fresh
     * stream so a re-dictate does not inherit the previous take's
     * partial decode.
     */
    private fun decodeOffline(samples: FloatArray): String? {
        val rec = offline ?: return null
        // A fresh stream per call, released in finally even when decoding throws.
        val stream = rec.createStream()
        return try {
            stream.acceptWaveform(samples, SAMPLE_RATE)
            rec.decode(stream)
            rec.getResult(stream).text
        } finally {
            stream.release()
        }
    }

    /**
     * The streaming decode: finishes the live take when there is one,
     * otherwise decodes the samples on a stream opened for this call.
     */
    private fun decodeStreaming(samples: FloatArray, take: TakeStream?): String? {
        // A take that has been watching the note is finished against the samples.
        if (take != null) return take.finish(samples)

        // A throwaway decode for a take that was never watched: open, decode,
        // release.
        val streams = online ?: return null
        // This checks readiness before opening, so a model that is not ready answers null without
        // attempting a session.
        if (!streams.ready()) return null
        val take = openStream() ?: return null
        return try {
            take.finish(samples)
        } finally {
            take.release()
        }
    }

    /**
     * Open a session against the streaming model. A failure to open is
     * logged and reads as null.
     */
    private fun openStream(): StreamingTake? {
        return try {
            val streams = online ?: return null
            StreamingTake(streams.open())
        } catch (e: Exception) {
            Log.e(TAG, "the streaming engine would not open a stream", e)
            null
        }
    }

    /** Streaming models emit lowercase, so their text is sentence-cased. */
    private fun cased(text: String): String =
        if (SpeechPlan.streams(chosen.family)) Capitals.sentenced(text) else text

    // The bundled model's files are packaged inside the APK under
    // assets/MODEL_DIR. They are copied into the store's directory unless
    // the encoder is already there.
    private fun installBundled(): File {
        val dir = store.dir(Models.bundled)
        val encoder = Models.bundled.file(ModelFile.Role.ENCODER)
            ?: error("the bundled model has no encoder")
        // A non-empty encoder is taken as proof the whole copy is done: it is copied last, and each
        // file lands under its name only once it is whole.
        if (File(dir, encoder.name).let { it.exists() && it.length() > 0 }) return dir

        dir.mkdirs()
        // assets.list on a non-existent path returns null rather than
        // throwing, so nothing is copied then.
        val files = context.assets.list(MODEL_DIR)
        if (files != null) {
            // Each listed name is opened as a file. If one cannot be opened, the exception reaches
            // plan() and ends in a refusal.
            for (name in files.sortedBy { it == encoder.name }) {
                File(dir, name).also { out ->
                    val part = File(dir, name + ModelStore.PART)
                    context.assets.open("$MODEL_DIR/$name").use { input ->
                        FileOutputStream(part).use { output -> input.copyTo(output) }
                    }
                    part.renameTo(out)
                }
            }
        }
        return dir
    }
}
