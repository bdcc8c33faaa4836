package app.inmost.feedback

/** Plain words for the reason a send failed, for the user reading the screen. Empty when it was sent. */
fun FeedbackAnswer.sentence() = when (this) {
  // Sent has no failure to explain, hence the empty sentence.
  FeedbackAnswer.Sent -> ""
  is FeedbackAnswer.Unreachable -> "The report could not be sent: no answer from the service."
  is FeedbackAnswer.Refused -> "The server refused the report (HTTP $status)."
}

/** A terse detail for diagnostics: what was answered, without words for the user. */
fun FeedbackAnswer.detail(): String = when (this) {
  // Unlike sentence(), a success still gets a word here.
  FeedbackAnswer.Sent -> "sent"
  is FeedbackAnswer.Unreachable -> "unreachable ($cause)"
  is FeedbackAnswer.Refused -> "refused HTTP $status"
}
