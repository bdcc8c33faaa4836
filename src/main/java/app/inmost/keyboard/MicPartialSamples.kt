package app.inmost.keyboard

import app.inmost.dictation.MicOwner

/**
 * Reads the samples heard so far from a [MicOwner].
 */
internal class MicPartialSamples(private val owner: MicOwner) : () -> FloatArray {
    /**
     * Each call asks the owner again; this class keeps no samples of its own.
     */
    override fun invoke(): FloatArray = owner.partialSamples()
}
