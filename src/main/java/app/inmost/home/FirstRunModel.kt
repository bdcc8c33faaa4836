package app.inmost.home

import app.inmost.engines.DownloadOutcome
import app.inmost.engines.Models
import app.inmost.engines.VoiceModel
import app.inmost.settings.progressLabel

/**
 * The upgrade offered on first run.
 */
object FirstRunModel {
    /** The model worth offering, or null when it is not in the catalogue. */
    fun getModel(): VoiceModel? = Models.byId(ID)

    /** Offered only while the Whisper tiny English model is the active one. */
    fun offered(activeId: String): Boolean = activeId == "whisper-tiny-en"

    /** The download button text, with the model's size. */
    fun label(model: VoiceModel): String =
        "Download ${model.name} (${Models.sizeLabel(model.bytes)})"

    /** What the row says right now; null when the upgrade is not offered. */
    fun card(activeId: String, fraction: Float? = null, note: String? = null): FirstRunCard? {
        // Checked before the offer so a catalogue without the upgrade model yields no card,
        // whatever is active.
        val model = getModel() ?: return null
        // The card appears only while the active model is exactly the tiny English one; any other
        // id hides it.
        if (!offered(activeId)) return null
        return FirstRunCard(
            label = fraction?.let(::progressLabel) ?: label(model),
            running = fraction != null,
            note = note,
        )
    }

    /**
     * Where a download ends.
     *
     * A finished download selects the new model; a failed one leaves the
     * selection alone and says why, along with the model still in use.
     */
    fun ended(outcome: DownloadOutcome): Ended = when (outcome) {
        is DownloadOutcome.Ready -> Ended(select = ID, note = null)
        is DownloadOutcome.Failed -> Ended(select = null, note = "${outcome.sentence} ${kept()}")
    }

    /**
     * A null select means the caller leaves the current selection as it is.
     */
    data class Ended(
        /** The model they should be running, or null to leave it untouched. */
        val select: String?,
        /** What to say about it, if anything. */
        val note: String?,
    )

    /**
     * This names Models.bundled, not the active id passed to card.
     */
    private fun kept(): String = "Inmost still uses ${Models.bundled.name}."

    /** The model offered as the upgrade. */
    const val ID = "parakeet-tdt-0.6b-v2"
}
