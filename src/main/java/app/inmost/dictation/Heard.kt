/*
 * Result of one dictation: recognized words, no usable engine, or a failed cloud attempt.
 */
package app.inmost.dictation

sealed interface Heard {
    data class Words(
        val text: String,
    ) : Heard

    data class NoEngine(
        val installed: Boolean,
    ) : Heard

    data class CloudFailed(
        val sentence: String,
    ) : Heard
}
