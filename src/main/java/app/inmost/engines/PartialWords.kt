package app.inmost.engines

/**
 * Words shown while holding, produced by decoding the whole recording so far.
 */
interface PartialWords {

  /** How long to wait between decodes while recording. */
  val intervalMillis: Long

  /** Decode the recording so far. */
  fun text(recording: FloatArray): String

  /**
   * The default is 900 ms between decodes. The caller decides when to call text.
   */
  companion object {

    /**
     * Partial words that decode the whole recording so far with [decode], every [intervalMillis].
     */
    fun redecoded(
      intervalMillis: Long = 900,
      decode: (FloatArray) -> String,
    ): PartialWords = RedecodedPartialWords(intervalMillis, decode)
  }
}
