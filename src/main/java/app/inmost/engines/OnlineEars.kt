package app.inmost.engines

/**
 * Opens streaming recognition sessions.
 */
interface OnlineEars {
  /**
   * Each call opens its own session, which is ended through its finish and release.
   */
  fun open(): OnlineEar
}
