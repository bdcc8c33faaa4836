package app.inmost.keyboard

/**
 * A lit sector swept repeatedly around a chip's edge.
 */
internal object TrailSheen {

    /** Period of one sweep, in milliseconds. */
    const val SWEEP_MS = 480L

    /** Width of the lit sector, as a fraction of the perimeter. */
    const val BAND = 0.14f

    /** Peak brightness of the sector. */
    const val PEAK_ALPHA = 0.95f

    /** Sentinel for no sheen. */
    const val OFF = -1f

    /**
     * Where in the sweep [elapsedMs] falls, repeating every [SWEEP_MS].
     */
    fun progress(elapsedMs: Long): Float {
        // Example: at 1000 ms the phase is 1000 % 480 = 40, so the sweep restarts from zero every
        // 480 ms.
        val phase = elapsedMs % SWEEP_MS
        return Ripple.progress(phase, SWEEP_MS)
    }

    /** Where on the perimeter the lit sector sits at [progress]. */
    fun position(progress: Float): Float = Ripple.spread(progress)

    /** How bright a sector at [progress] is, up to [TrailSheen.PEAK_ALPHA]. */
    fun brightness(progress: Float): Float = Ripple.fade(progress) * PEAK_ALPHA
}
