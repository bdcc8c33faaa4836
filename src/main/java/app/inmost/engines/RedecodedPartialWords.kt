package app.inmost.engines

/**
 * Partial words that pass the whole recording so far to [decode] each time [text] is called.
 */
internal class RedecodedPartialWords(
  override val intervalMillis: Long,
  private val decode: (FloatArray) -> String,
) : PartialWords {
  /**
   * Nothing is cached, so each call decodes the full array and the work grows with recording
   * length.
   */
  override fun text(recording: FloatArray): String = decode(recording)
}
