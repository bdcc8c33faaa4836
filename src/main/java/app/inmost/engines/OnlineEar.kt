package app.inmost.engines

/**
 * One live streaming recognition session.
 */
interface OnlineEar {

  /** Consume audio samples, in order. */
  fun accept(samples: FloatArray)

  /** What has been recognized so far. */
  fun words(): String

  /** End the session and return the remaining recognized text. */
  fun finish(): String

  /** Free the session's resources. */
  fun release()
}
