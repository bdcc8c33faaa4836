package app.inmost.dictation

import android.util.Log
import app.inmost.engines.LocalSpeech
import java.io.File
import java.io.RandomAccessFile
import kotlin.concurrent.thread
import kotlin.io.use

/**
 * Captures the mic to a wave file and keeps the take's PCM in memory, so the gate reads samples
 * that are already decoded the moment the mic closes.
 *
 * Every dictation leaves its length, peak and voiced seconds in the log under [TAG].
 *
 * The writer appends into [pcm], the buffer the captions read.
 *
 * Everything that touches [source], [file], [thread] and the byte fields from [start], [stop] and
 * [cancel] is guarded by this object's monitor.
 */
class Recorder(
    private val directory: File,
    private val log: (String) -> Unit = {},
    private val openSource: () -> PcmSource? = MicrophoneSource.Companion::open,
    private val onCaptureClosed: () -> Unit = {},
) {
    /** One finished dictation: the file to transcribe, and what the gate read off it. */
    data class Take(val file: File, val stats: AudioStats, val samples: FloatArray)

    private var source: PcmSource? = null
    private var thread: Thread? = null
    @Volatile private var file: File? = null
    private var capturing = false

    @Volatile private var bytes = 0

    // True once a take has been canceled; cleared when the next take starts.
    @Volatile private var ended = false

    // Set by finish() so the writer stops on the next empty read and finalises the file.
    @Volatile private var stopRequested = false

    /** PCM the file holds so far (no WAV header). Grows while the take is open. */
    @Volatile private var pcm = PcmBuffer()

    /**
     * Opens the source and starts the writer. Returns the new file, the current one if a take is
     * already being captured, or null if the source could not be opened.
     */
    fun start(): File? = synchronized(this) {
        // A second start while capturing hands back the open file and does not open another
        // source.
        if (capturing) return file

        // Nothing is reset until the source opens, so a refused mic leaves the previous take's
        // state untouched.
        val opened = openSource()
        if (opened == null) {
            log(TakeLog.micRefused(TakeLog.REFUSED_UNAVAILABLE))
            return null
        }
        source = opened
        log(TakeLog.micOpened(opened.name))

        directory.mkdirs()
        // Named by wall-clock milliseconds, so two takes started within the same millisecond would
        // share a name.
        val out = File(directory, "rec-${System.currentTimeMillis()}.wav")
        bytes = 0
        // A fresh take: the previous one's stop() flag must not surface as an instant stop here.
        stopRequested = false
        // Cleared here so closed() reports only a cancel of this take.
        ended = false
        file = out
        // A fresh buffer, so captions never see the previous take's samples.
        pcm = PcmBuffer()
        capturing = true
        Log.i(TAG, "recording to ${out.name}, buffer ${BUFFER_BYTES}B")

        thread = thread(name = "inmost-recorder") { pump(opened, out, pcm) }
        return out
    }

    /**
     * Ends the take and hands back the finished wave file with what the gate read off its samples.
     * Null if no capture was running.
     */
    fun stop(): Take? = synchronized(this) {
        val out = finish() ?: return null
        // Read after finish() has joined the writer, so the buffer holds the whole take unless the
        // join timed out.
        val samples = pcm.floats()
        val stats = DictationGate.analyze(samples)
        Log.i(
            TAG,
            "dictation ${out.name}: ${out.length()}B, %.2fs, %.2fs voiced, rms %.1fdB, floor %.1fdB, peak %.3f".format(
                stats.seconds,
                stats.voicedSeconds,
                stats.rmsDb,
                stats.floorDb,
                stats.peak,
            ),
        )
        return Take(out, stats, samples)
    }

    /**
     * Ends the take without keeping it: stops the source, joins the writer and deletes the file,
     * logging the end of the take with [why].
     */
    @Synchronized
    fun cancel(why: String) {
        // No running take means nothing to delete, and ended stays as it was.
        val out = finish() ?: return
        val deleted = out.delete()
        // bytes is read after the join, so it counts everything the writer wrote.
        log(TakeLog.end(bytes, elapsedSeconds(), why))
        // Only a cancel sets this; a writer that closes on a dead pipe does not.
        ended = true
        Log.i(TAG, "dictation ${out.name} canceled, deleted=$deleted")
    }

    fun closed(): Boolean = ended

    /** What has been written so far; final once [stop] has returned. */
    fun length(): TakeLength = TakeLength(bytes, elapsedSeconds())

    /** The take so far, for captions that ask while it is still open. */
    fun partialSamples(): FloatArray = pcm.floats()

    /** The take from sample [first] on. */
    fun partialSamplesSince(first: Int): PcmTail = pcm.floatsFrom(first)

    // 640 bytes per gate frame
    private fun elapsedSeconds(): Float = bytes / DictationGate.BYTES_PER_FRAME * DictationGate.FRAME_SECONDS

    /**
     * Stops the source and the writer, and returns the file with [file] clear.
     * Called with the instance monitor held ([stop] and [cancel] do).
     */
    private fun finish(): File? {
        val activeSource = source ?: return null
        // stopRequested must be set before the source stops, so the writer's following empty reads
        // end the loop instead of counting toward MAX_EMPTY_READS.
        capturing = false
        stopRequested = true
        activeSource.stop()
        // The join is bounded; if it times out, the source is still released below.
        thread?.join(WRITER_JOIN_MS)
        if (thread?.isAlive == true) Log.w(TAG, "writer still running after ${WRITER_JOIN_MS}ms")
        // Released after the join, so normally the writer has stopped reading from it.
        activeSource.release()
        source = null
        thread = null
        // The source is released even when no file is recorded.
        val out = file ?: return null
        file = null
        return out
    }

    // Runs on the writer thread, which is the only place bytes grows.
    private fun pump(source: PcmSource, out: File, pcm: PcmBuffer) {
        val buffer = ByteArray(BUFFER_BYTES)
        var emptyReads = 0
        var warnedEmpty = false
        var closed = false
        RandomAccessFile(out, "rw").use { sink ->
            sink.writeWavHeader(dataBytes = 0) // length is only known once the take is over
            while (true) {
                val read = try {
                    source.read(buffer)
                } catch (ex: IllegalStateException) {
                    // A failed read counts as an empty one.
                    Log.e(TAG, "read() failed", ex)
                    -1
                }
                // Any data resets the count, so MAX_EMPTY_READS counts consecutive empty reads
                // only.
                if (read > 0) {
                    sink.write(buffer, 0, read)
                    pcm.append(buffer, read)
                    // bytes is zeroed in start(), so this logs once per take.
                    if (bytes == 0) log(TakeLog.firstAudio())
                    bytes += read
                    emptyReads = 0
                    continue
                }
                // Stop is only checked after an empty read, so audio still buffered in the source
                // is drained into the file first.
                if (stopRequested) break

                emptyReads++
                if (!warnedEmpty) {
                    Log.w(TAG, "read() returned $read (emptyReads=$emptyReads)")
                    warnedEmpty = true // once, so a dead pipe can't flood the log
                }
                if (emptyReads >= MAX_EMPTY_READS) {
                    // The pipe never delivered a frame: give up rather than spin forever,
                    // and report the close to the owner.
                    Log.e(TAG, "no audio after $emptyReads empty reads; closing the dictation")
                    closed = true
                    break
                }
            }
            // Rewrites the sizes in place now that the data length is known.
            sink.updateWavHeader(bytes) // finish the file so a player can open it
        }
        Log.i(TAG, "writer finished with $bytes PCM bytes in ${out.name}")
        // Only the dead-pipe path reports a close; a requested stop does not.
        if (closed) onCaptureClosed()
    }

    /**
     * Writes the 44-byte PCM wave header at the start of the file. Called with 0 when the take
     * opens and with the final data length when it closes.
     */
    private fun RandomAccessFile.writeWavHeader(dataBytes: Int) {
        val header = ByteArray(HEADER_BYTES.toInt())
        fun putString(offset: Int, value: String) =
            value.toByteArray(Charsets.US_ASCII).copyInto(header, offset)
        fun putInt(offset: Int, value: Int) {
            header[offset] = (value and 0xFF).toByte()
            header[offset + 1] = ((value shr 8) and 0xFF).toByte()
            header[offset + 2] = ((value shr 16) and 0xFF).toByte()
            header[offset + 3] = ((value shr 24) and 0xFF).toByte()
        }
        putString(0, "RIFF")
        // RIFF size is the file length minus the 8-byte "RIFF" id and size field: 3200 data bytes
        // give 3236 here and a 3244-byte file.
        putInt(4, dataBytes + 36)
        putString(8, "WAVEfmt ")
        // The fmt chunk body is 16 bytes for plain PCM.
        putInt(16, 16)
        // These 16-bit fields take one byte each; their high bytes stay zero from the fresh array.
        header[20] = 1 // PCM
        header[22] = 1 // mono
        putInt(24, SAMPLE_RATE)
        // Byte rate is 16000 samples times 2 bytes, 32000 per second.
        putInt(28, SAMPLE_RATE * DictationGate.BYTES_PER_SAMPLE)
        header[32] = 2 // block align
        header[34] = 16 // bits per sample
        putString(36, "data")
        putInt(40, dataBytes)
        seek(0)
        write(header)
    }

    private fun RandomAccessFile.updateWavHeader(dataBytes: Int) {
        writeWavHeader(dataBytes)
        // size the file to the header plus the data just written
        setLength(HEADER_BYTES + dataBytes)
        // Leaves the position at the end of the data.
        seek(length())
    }

    companion object {
        private const val TAG = "InmostRecorder"
        const val BUFFER_BYTES = 3200 // 100 ms of 16 kHz 16-bit mono
        private const val WRITER_JOIN_MS = 2000L

        /** Bound on consecutive empty reads before the writer closes the dictation. */
        private const val MAX_EMPTY_READS = 200

        const val SAMPLE_RATE = 16000
        const val BUFFER_MS = 100
        const val HEADER_BYTES = 44L

        /** Deletes a kept take's file. */
        fun discard(take: Take): Boolean {
            val deleted = take.file.delete()
            Log.i(TAG, "dictation ${take.file.name} discarded, deleted=$deleted")
            return deleted
        }

        /** The samples behind a wave file, for a re-listen. */
        fun samples(file: File): FloatArray {
            // A file holding only a header, or less, has no samples.
            if (file.length() <= HEADER_BYTES) return FloatArray(0)
            // Takes everything after the fixed 44-byte header as PCM.
            val raw = file.readBytes().copyOfRange(HEADER_BYTES.toInt(), file.length().toInt())
            return LocalSpeech.toFloats(raw)
        }
    }
}
