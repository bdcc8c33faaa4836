package app.inmost.dictation

import android.util.Log
import app.inmost.cloud.CloudDictation
import app.inmost.cloud.CloudFailure
import app.inmost.engines.LocalSpeech

/**
 * The speech path a take goes through.
 *
 * The route is chosen in [pick] each time it is called, so a change to the cloud setting applies to
 * the next take. With cloud off, the phone hears the take.
 */
internal class SpeechEngine(
    private val phone: TakeEngine,
    private val cloud: CloudDictation,
    private val onFallback: (CloudFailure) -> Unit = {},
) {
    /** Production wiring: the phone route backed by [speech]. */
    constructor(
        speech: LocalSpeech,
        cloud: CloudDictation,
        onFallback: (CloudFailure) -> Unit = {},
    ) : this(PhoneRoute(speech), cloud, onFallback)

    // A new CloudRoute is built on each call, so the cloud setting is read per take.
    fun pick(): TakeEngine =
        if (cloud.on()) CloudRoute(cloud, phone, onFallback) else phone

    private class PhoneRoute(private val speech: LocalSpeech) : TakeEngine {
        override fun hear(take: Recorder.Take, live: LocalSpeech.TakeStream?): Heard =
            try {
                when (val decoded = speech.transcribeTake(take.samples, live)) {
                    is LocalSpeech.Heard.Words -> Heard.Words(decoded.text)
                    is LocalSpeech.Heard.NoEngine -> Heard.NoEngine(decoded.installed)
                    // Silence is reported as empty words, not as a missing engine.
                    LocalSpeech.Heard.Silent -> Heard.Words("")
                }
            } catch (ex: Exception) {
                // Any decode failure reads as an installed engine that heard nothing.
                Log.e(TAG, "decode failed", ex)
                Heard.NoEngine(installed = true)
            }
    }

    /**
     * Cloud first. When it returns no words, the phone hears the take; only when that gives no
     * words either is the take kept by the cloud for later.
     */
    private class CloudRoute(
        private val cloud: CloudDictation,
        private val phone: TakeEngine,
        private val onFallback: (CloudFailure) -> Unit,
    ) : TakeEngine {
        override fun hear(take: Recorder.Take, live: LocalSpeech.TakeStream?): Heard {
            val cloudTake = cloud.transcribe(take.file, take.stats)
            // Any text the cloud returns, even empty, is final; the phone is not asked.
            cloudTake.text?.let { return Heard.Words(it) }

            // A missing failure reason is treated as REFUSED.
            val failure = cloudTake.failure ?: CloudFailure.REFUSED
            Log.w(TAG, "cloud gave no words (${failure.name}); the phone hears this take")
            onFallback(failure)

            val heard = phone.hear(take, live)
            // Empty words or no engine on the phone both leave the take with the cloud.
            if (heard is Heard.Words && heard.text.isNotEmpty()) return heard
            return Heard.CloudFailed(cloud.kept(take.file, failure))
        }
    }

    private companion object {
        const val TAG = "InmostSpeech"
    }
}
