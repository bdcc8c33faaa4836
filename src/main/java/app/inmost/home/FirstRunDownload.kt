package app.inmost.home

import app.inmost.engines.DownloadOutcome
import app.inmost.engines.VoiceModel
import app.inmost.settings.progressLabel

/**
 * Downloads the first-run voice model, one fetch at a time, and selects it when the outcome
 * says to.
 *
 * @param select called with the model to select once the download ends.
 * @param fetch blocks, reports progress, and may be asked to stop.
 */
class FirstRunDownload(
    private val select: (String) -> Unit,
    private val fetch: (model: VoiceModel, onProgress: (Float) -> Unit, stopped: () -> Boolean) -> DownloadOutcome,
) {
    /** null while nothing is in progress, and 0 to 1 while it is. */
    @Volatile
    var fraction: Float? = null
        private set

    /** Why the last try ended, if there is something to say. Cleared by a retry. */
    @Volatile
    var note: String? = null
        private set

    /** Last progress label reported, so progress is passed on only when the label changes. */
    private var shown: String? = null

    val running get() = fraction != null

    /** Blocking; returns when the download has ended. */
    fun start(
        onProgress: (Float) -> Unit = {},
        stopped: () -> Boolean = { false },
    ) {
        val model = FirstRunModel.getModel() ?: return
        // A second start while one is in progress returns at once.
        if (running) return
        note = null
        // Reset so the first report always passes progress on.
        shown = null
        // Sets fraction to 0 before fetching, so running is true for the whole download.
        report(0f, onProgress)
        val outcome = fetch(model, { value -> report(value, onProgress) }, stopped)
        // Cleared before select and note, so running is already false when they run.
        fraction = null
        val ended = FirstRunModel.ended(outcome)
        // Selects only when the outcome names a model.
        ended.select?.let(select)
        note = ended.note
    }

    private fun report(value: Float, onProgress: (Float) -> Unit) {
        fraction = value
        // Only pass progress on when the shown label changes.
        val bucket = progressLabel(value)
        // Same label as last time: fraction is updated but onProgress is not called.
        if (bucket == shown) return
        shown = bucket
        onProgress(value)
    }
}
