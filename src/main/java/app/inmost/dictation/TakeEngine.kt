package app.inmost.dictation

import app.inmost.engines.LocalSpeech

/**
 * Turns a finished take into words, wherever the words come from. See [SpeechEngine] for the
 * routes.
 */
interface TakeEngine {
    /**
     * With the cloud route, this may run the cloud and then the phone before returning.
     */
    fun hear(take: Recorder.Take, live: LocalSpeech.TakeStream?): Heard
}
