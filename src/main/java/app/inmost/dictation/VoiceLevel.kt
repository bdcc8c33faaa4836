package app.inmost.dictation

/**
 * Puts the voice meter's reading on a scale from silent to loud.
 *
 * @return the level in [0,1], dead-still at [FLOOR_DB] and fully lit at [LOUD_DB].
 */
object VoiceLevel {

    const val FLOOR_DB = -60f
    const val LOUD_DB = -12f

    fun of(samples: FloatArray): Float {
        if (samples.isEmpty()) return 0f
        var energy = 0.0
        // Squares are summed as doubles, so long slices lose less to rounding.
        for (sample in samples) energy += sample.toDouble() * sample
        val rms = kotlin.math.sqrt(energy / samples.size).toFloat()
        // Example: -36 dB gives (-36 + 60) / 48 = 0.5; anything below -60 dB clamps to 0.
        return ((DictationGate.db(rms) - FLOOR_DB) / (LOUD_DB - FLOOR_DB)).coerceIn(0f, 1f)
    }
}
