package app.inmost.feedback

/** The contents of the feedback form. */
data class FeedbackDraft(
  val kind: FeedbackKind = FeedbackKind.Bug,
  val message: String = "",
  val email: String = "",
  val includeLogs: Boolean = true,
  val includeTranscript: Boolean = false,
  val includeDevice: Boolean = true,
) {
  /** A report needs a message that is not blank. */
  val canSend: Boolean get() = message.isNotBlank()
}
