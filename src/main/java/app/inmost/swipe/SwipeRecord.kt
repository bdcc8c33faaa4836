package app.inmost.swipe

import app.inmost.record.SecretField

/** One recorded stroke, with its candidates and the field it was drawn in. */
data class SwipeRecord(
    val epochMs: Long,
    val prompt: String,
    val path: String,
    val points: List<Pair<Float, Float>>,
    val durationMs: Int,
    val areaWidth: Float,
    val areaHeight: Float,
    val keys: List<SwipeKey>,
    val candidates: List<Swipe.Candidate>,
    val typed: String,
    val field: String,
    val context: String = "",
    val sentence: Int = -1, // -1 when unknown
    val position: Int = -1, // -1 when unknown
    val inputType: Int = 0, // the field's input type
) {
    /** Whether the stroke was drawn in a password field. */
    val secret: Boolean get() = SecretField.isPassword(inputType)
}
