/*
 * Wraps an AudioRecord that captures 16 kHz mono 16-bit audio for voice recognition as a
 * PcmSource. Callers get one only through open, which builds and starts the recorder and tries
 * twice; reads then block until stop and release end it.
 */
package app.inmost.dictation

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Log

/** The microphone, as a [PcmSource]. */
class MicrophoneSource private constructor(private val record: AudioRecord) : PcmSource {

    /**
     * READ_BLOCKING waits until the buffer fills or the read fails, and a negative error code
     * means end of stream under the PcmSource contract.
     */
    override fun read(buffer: ByteArray): Int =
        record.read(buffer, 0, buffer.size, AudioRecord.READ_BLOCKING)

    /** The routed device's product name, or "microphone". */
    override val name: String
        get() = record.routedDevice?.productName?.toString() ?: "microphone"

    override fun stop() {
        try {
            record.stop()
        } catch (e: IllegalStateException) {
            // Stopping a recorder that is not recording throws; logging the error instead lets
            // release still run.
            Log.w(TAG, "stop() failed", e)
        }
    }

    override fun release() = record.release()

    companion object {
        private const val TAG = "InmostRecorder"

        /** Open the microphone as a source, or null. */
        fun open(): MicrophoneSource? {
            // Two attempts before giving up.
            repeat(2) {
                // A failed build gets no retry; only a recorder that was built but would not start
                // gets the second attempt.
                val record = build() ?: return null
                val state = try {
                    record.startRecording()
                    record.recordingState
                } catch (e: IllegalStateException) {
                    Log.w(TAG, "startRecording() threw", e)
                    // After a throw the state is read again, and the check below decides.
                    record.recordingState
                }
                if (state == AudioRecord.RECORDSTATE_RECORDING) return MicrophoneSource(record)

                Log.w(TAG, "attempt ${it + 1} did not start, state=${state}")
                record.release()
            }
            return null
        }

        private fun build(): AudioRecord? {
            // An unsupported format gives a negative error code here, so maxOf falls back to
            // 12,800.
            val min = AudioRecord.getMinBufferSize(
                DictationGate.SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            val bufferSize = maxOf(min, 12_800) // >= 400ms

            val record = try {
                @Suppress("MissingPermission")
                AudioRecord.Builder()
                    .setAudioSource(MediaRecorder.AudioSource.VOICE_RECOGNITION)
                    .setAudioFormat(
                        AudioFormat.Builder()
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate(DictationGate.SAMPLE_RATE)
                            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                            .build()
                    )
                    .setBufferSizeInBytes(bufferSize)
                    .build()
            } catch (e: Exception) {
                Log.e(TAG, "AudioRecord would not open", e)
                return null
            }
            // A recorder can come back uninitialized without throwing, and it must be released
            // here because the caller only sees null.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                Log.e(TAG, "AudioRecord state=${record.state}, minBuffer=$min")
                record.release()
                return null
            }
            return record
        }
    }
}
