package app.inmost.feedback

/**
 * The words the feedback screen uses, kept in one place.
 */
object FeedbackCopy {
  const val SEND = "Send"
  const val SENDING = "Sending"
  const val CHOSEN = "✓"

  const val NO_ADDRESS = "Sends without a return address"

  /** What the footer shows for the address, or that there is none. */
  fun from(address: String) =
    if (address.isEmpty()) NO_ADDRESS else "From $address"

  /** Names of the attachments. */
  const val TRANSCRIPT_NAME = "Dictation"
  const val DEVICE_NAME = "Phone and app details"
  const val LOGS_NAME = "Log"

  /** Title of the screen that shows what a report carries. */
  const val PREVIEW_NAME = "What gets sent"

  const val SENT_TITLE = "Sent"
  /**
   * Whole kilobytes, rounded down: 1023 shows "1023 B", while 1536 and 2047 both show "1 KB". Zero
   * and negative sizes show "None".
   */
  fun label(bytes: Int): String {
    if (bytes <= 0) return "None"
    if (bytes < 1024) return "$bytes B"
    return "${bytes / 1024} KB"
  }

  const val MESSAGE_HINT = "What happened?"

  const val REFUSED_NOTE = "Not kept"

  const val FAILED_TITLE = "Not sent"

  const val NONE = "None"
}
