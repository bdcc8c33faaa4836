/*
 * Adds a build-stamp label and an empty result line to a settings card. Long-pressing the label
 * reads a test WAV on a background thread, measures the audio, transcribes it with the local
 * speech model and gets the gate's verdict. It then posts one summary line back on the UI thread.
 */
package app.inmost.settings

import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import app.inmost.android.BuildConfig
import app.inmost.dictation.DictationGate
import app.inmost.dictation.Recorder
import app.inmost.engines.LocalSpeech
import app.inmost.ui.Palette
import app.inmost.ui.px
import app.inmost.ui.textLine
import java.io.File

/**
 * Long-press the build number: run the local speech model over `inmost-test.wav`
 * in the app's external files directory and show the text, the audio stats and
 * the gate's verdict on this screen.
 */
class SelfTest(private val activity: ComponentActivity) {

    private lateinit var result: TextView

    /** Add the build number and the result line to [card]. */
    fun addTo(card: LinearLayout, palette: Palette) {
        val view = TextView(activity).apply {
            text = "Build ${BuildConfig.BUILD_STAMP}"
            textSize = 12f
            setTextColor(palette.muted)
            setPadding(0, activity.px(6), 0, 0)
            // Returning true consumes the long press.
            setOnLongClickListener { this@SelfTest.run(); true }
        }
        card.addView(view)
        result = activity.textLine("", 13f, palette.text)
        card.addView(result)
    }

    private fun run() {
        result.text = "Decoding…"
        Thread {
            val file = File(activity.getExternalFilesDir(null), "inmost-test.wav")
            val line = try {
                // A file no longer than the header holds no samples, so it gets the hint instead
                // of a decode.
                if (!file.exists() || file.length() <= Recorder.HEADER_BYTES) {
                    "No clip to transcribe. Push a 16 kHz mono WAV to ${file.absolutePath}"
                } else {
                    val audio = Recorder.samples(file)
                    val stats = DictationGate.analyze(audio)
                    val text = LocalSpeech(activity.applicationContext).transcribe(audio)
                    // A null from judge counts as accepted; anything else is shown by its name.
                    val verdict = DictationGate.judge(text, stats)?.name ?: "accepted"
                    "%s\n\n%.2fs, %.2fs voiced, rms %.0fdB, peak %.2f \u2192 %s"
                        .format(
                            text.ifEmpty { "(nothing)" },
                            stats.seconds, stats.voicedSeconds, stats.rmsDb, stats.peak,
                            verdict,
                        )
                }
            } catch (e: Exception) {
                "failed: ${e.message}"
            }
            // Every exception is turned into a "failed:" line, so this update always runs.
            activity.runOnUiThread { result.text = line }
        }.start()
    }
}
