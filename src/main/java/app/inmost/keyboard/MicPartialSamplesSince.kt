package app.inmost.keyboard

import app.inmost.dictation.MicOwner
import app.inmost.dictation.PcmTail

/**
 * Reads the samples a [MicOwner] heard since the given position.
 */
internal class MicPartialSamplesSince(private val owner: MicOwner) : (Int) -> PcmTail {
    /**
     * The position is passed through unchanged; this class keeps no position between calls.
     */
    override fun invoke(since: Int): PcmTail = owner.partialSamplesSince(since)
}
