package app.inmost.dictation

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.RecognizerIntent
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import app.inmost.engines.LocalSpeech
import app.inmost.feedback.Diagnostics
import app.inmost.home.BubbleDisclosureActivity
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.trial.Delivery
import app.inmost.trial.FreeWords
import app.inmost.trial.Trial
import java.io.File

/**
 * Dictation requested by other apps: records through the shared [MicOwner],
 * shows the live transcript while listening and hands back one string.
 */
class RecognizeActivity : Activity() {

    private val handler = Handler(Looper.getMainLooper())
    private lateinit var status: TextView
    private lateinit var speech: LocalSpeech
    private lateinit var mic: MicOwner
    private var recording = false

    private val prefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }
    private val trial by lazy { Trial.of(applicationContext) }

    // Writes this take's account to the diagnostics log.
    private val story by lazy { TakeStory({ line -> Diagnostics.of(this).write(line) }, { hasMic() }) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mic = MicOwner.of(applicationContext)
        speech = LocalSpeech(this)

        status = TextView(this).apply {
            setTextColor(Color.parseColor("#7BF1C8"))
            textSize = 18f
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            text = "Tap anywhere to stop"
        }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.parseColor("#0E0E12"))
            addView(status, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER))
            setOnClickListener { stop() }
        })

        // The disclosure screen comes before the permission prompt; leaving without a result hands
        // the caller RESULT_CANCELED.
        if (!AppPrefs(SharedPrefsStore(this)).bubbleDisclosure) {
            startActivity(Intent(this, BubbleDisclosureActivity::class.java)); finish(); return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_MIC)
            return
        }
        begin()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_MIC) return
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) begin()
        else finishWith(null, "Inmost needs the microphone to dictate")
    }

    private fun hasMic() = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
        PackageManager.PERMISSION_GRANTED

    private var partials: LiveTranscript? = null
    private var liveTake: LocalSpeech.LiveTake? = null
    private var takeWatch: TakeWatch? = null

    private fun begin() {
        // Both onCreate and the permission result can reach here, so a second call must not open
        // the mic again.
        if (recording) return
        // A user past the free trial never reaches the mic.
        val pastTrial = FreeWords.of(this).refusal(trial.state())
        if (pastTrial != null) { finishWith(null, pastTrial); return }
        // Taken before mic.start, so the MIC timing includes the time the mic took to open.
        val t0 = SystemClock.elapsedRealtime()
        story.began(OWNER, TakeLog.PHONE)
        debugTake()?.let { take ->
            Log.i(TAG, "debug dictation: ${take.name}")
            TakeTimings.start(this)
            val samples = Recorder.samples(take)
            val stats = DictationGate.analyze(samples)
            transcribe(samples, stats, null, t0)
            return
        }
        when (mic.start(OWNER)) {
            MicOwner.TakeStart.Busy -> {
                story.neverOpened()
                finishWith(null, MicOwner.BUSY); return
            }
            MicOwner.TakeStart.Unavailable -> {
                story.neverOpened()
                finishWith(null, "Microphone unavailable"); return
            }
            MicOwner.TakeStart.Started -> Unit
        }
        // The capture can close on another thread; posting keeps captureClosed and the recording
        // flag on the main thread.
        mic.onCaptureClosed = { handler.post { captureClosed() } }
        TakeTimings.start(this)
        TakeTimings.mark(TakeTiming.Stage.MIC, SystemClock.elapsedRealtime() - t0)
        // Set only after the mic really started, so stop, onPause and onDestroy touch the mic only
        // for a live take.
        recording = true
        status.text = "Listening…\nTap anywhere to stop"
        // The take stream is armed only once the take has passed the checks above.
        liveTake = speech.startTake()
        partials = LiveTranscript(
            liveTake!!,
            mic::partialSamples,
            { text -> handler.post { if (recording) status.text = text.takeLast(STATUS_CHARS) } },
        ).also { it.start() }

        takeWatch = TakeWatch(
            samples = { since -> mic.partialSamplesSince(since) },
            endpointer = Endpointer(prefs.autoStop),
            onEnd = { end ->
                Log.i(TAG, "the dictation ended itself: $end")
                story.stoppedItself()
                stop()
            },
            handler = handler,
        ).also { it.start() }
    }

    private fun stop() {
        if (!recording) return
        // Cleared first: a tap, the endpointer and a closed capture can all call stop, and only
        // the first may go on.
        recording = false
        takeWatch?.stop()
        takeWatch = null
        partials?.stop()
        partials = null
        val stopped = mic.stop(OWNER)
        // Taken after mic.stop, so the DECODE timing runs from the end of recording to the end of
        // decoding.
        val t0 = SystemClock.elapsedRealtime()
        // The take stream armed in begin() goes to the final transcribe.
        val take = liveTake
        liveTake = null
        if (stopped == null) {
            // The mic went away before the take could be stopped.
            take?.cancel()
            story.lost(mic.closed())
            finishWith(null, TakeNotice.CAPTURE_LOST); return
        }
        val stats = stopped.stats
        Log.i(TAG, "dictation ${stopped.file.name}: %.2fs, %.2fs voiced, rms %.1fdB"
            .format(stats.seconds, stats.voicedSeconds, stats.rmsDb))
        transcribe(stopped.samples, stats, take, t0)
    }

    /**
     * Debuggable builds only: dictates from the file named by the
     * `inmost.take` extra through the same transcribe path as the mic.
     */
    private fun debugTake(): File? {
        // A release build ignores the extra and always uses the microphone.
        if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return null
        val path = intent?.getStringExtra(EXTRA_TAKE) ?: return null
        // A path that is not a regular file falls back to the microphone.
        return File(path).takeIf { it.isFile }
    }

    // Decodes off the main thread, then hands back the words or a sentence saying why there are none.
    private fun transcribe(samples: FloatArray, stats: AudioStats, take: LocalSpeech.LiveTake?, since: Long) {
        status.text = "Transcribing…"
        // Decoding runs off the main thread; every UI step and finishWith is posted back to the
        // handler.
        Thread {
            // A decode failure is reported as a missing engine, not an empty take.
            val heard = try { speech.transcribeTake(samples, take) } catch (e: Exception) {
                Log.e(TAG, "decode failed", e); LocalSpeech.Heard.NoEngine(installed = true)
            }
            TakeTimings.mark(TakeTiming.Stage.DECODE, SystemClock.elapsedRealtime() - since)
            if (heard is LocalSpeech.Heard.NoEngine) {
                val why = TakeNotice.engine(installed = heard.installed)
                Log.w(TAG, "no engine: $why")
                story.ended(stats, failed = true)
                handler.post { finishWith(null, why) }
                return@Thread
            }
            val text = heard.text
            val reject = DictationGate.judge(text, stats, null)
            // Leave a log line whenever text is dropped.
            if (reject != null) Log.w(TAG, "dropped transcript ($reject): chars=${text.length}")
            handler.post {
                if (reject != null) {
                    story.ended(stats, reject)
                    finishWith(null, silentSentence(stats))
                    return@post
                }
                story.ended(stats)
                // Words were handed back, so they count against the free trial, which starts now.
                Delivery.count(applicationContext, text, trial.state())
                trial.start()
                // Surrounding whitespace from the decoder is trimmed off.
                finishWith(text.trim(), null)
            }
        }.start()
    }

    // The sentence shown when the take was rejected; a lost capture gets its own wording.
    internal fun silentSentence(stats: AudioStats): String =
        TakeNotice.silent(stats, story.captureLost, permissionLost = !hasMic())

    // The capture closed while this screen still expected a take.
    private fun captureClosed() {
        if (!recording) return
        story.captureClosed()
        Log.w(TAG, "capture closed on its own; ending the take")
        stop()
    }

    private fun finishWith(text: String?, error: String?) {
        // A decode that finishes after the screen has already finished leaves the result already
        // set unchanged and shows no second toast.
        if (isFinishing) return
        if (error != null) {
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
            // Every non-delivery leaves a log line.
            Log.i(TAG, "nothing to hand back: $error")
            setResult(Activity.RESULT_CANCELED)
        } else {
            Log.i(TAG, "handing back ${text?.length} characters")
            // Callers read EXTRA_RESULTS as a list; this one always holds exactly one entry.
            setResult(Activity.RESULT_OK, Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf(text ?: "")))
        }
        finish()
    }

    override fun onPause() {
        super.onPause()
        // Once stop has cleared recording, a pause while transcribing leaves the decode to finish.
        if (recording) {
            // The user left mid-take: the take is cancelled, not handed back,
            // and the story records it as abandoned.
            recording = false
            takeWatch?.stop()
            takeWatch = null
            partials?.stop()
            partials = null
            liveTake?.cancel()
            liveTake = null
            mic.cancel(OWNER, TakeLog.ABANDONED)
            story.abandoned(mic.length(), mic.closed(), TakeLog.ABANDONED)
            setResult(Activity.RESULT_CANCELED)
            // The take is gone, so the screen goes too and the caller hears the cancel now.
            finish()
        }
    }

    override fun onDestroy() {
        takeWatch?.stop()
        takeWatch = null
        partials?.stop()
        partials = null
        liveTake?.cancel(); liveTake = null
        // Cleared so a late capture-closed callback cannot post into a destroyed screen.
        mic.onCaptureClosed = null
        // Release the shared mic if the take was still running.
        if (recording) mic.release(OWNER)
        super.onDestroy()
    }

    companion object {
        /** The name this screen holds the microphone under, and the trigger its takes are logged with. */
        const val OWNER = "recognizer"
        private const val REQUEST_MIC = 1
        /**
         * A 300-character transcript shows only its last 140 characters while listening.
         */
        private const val STATUS_CHARS = 140
        private const val TAG = "InmostRecognize"
        private const val EXTRA_TAKE = "inmost.take"
    }
}
