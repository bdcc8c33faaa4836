package app.inmost.dictation

/**
 * A stretch of one take's samples, as floats. [total] is how many
 * samples the take holds so far, and [take] which take they came from.
 */
class PcmTail(val samples: FloatArray, val total: Int, val take: Int)
