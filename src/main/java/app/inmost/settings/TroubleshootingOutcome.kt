package app.inmost.settings

/**
 * The outcome of one check.
 */
sealed interface TroubleshootingOutcome {
  /** The line shown beside the row. */
  val detail: String

  data class Pass(override val detail: String) : TroubleshootingOutcome

  data class Fail(override val detail: String) : TroubleshootingOutcome

  /** No verdict could be reached. Not a failure. */
  data class Unreadable(override val detail: String) : TroubleshootingOutcome
}
