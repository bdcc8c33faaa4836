package app.inmost.bubble

import app.inmost.insertion.CopyReason

/**
 * Every way an insertion can end, with the message the person is shown and
 * whether the text was left on the clipboard instead of inserted.
 */
enum class InsertOutcome(
  val message: String,
  val copied: Boolean,
) {
  INSERTED("Inserted", copied = false),
  /**
   * Pasting shows the same message as a direct insert; the two outcomes differ only in how the
   * text got into the field.
   */
  PASTED("Inserted", copied = false),
  COPIED_PASSWORD(CopyReason.PASSWORD.message, copied = true),
  COPIED_READ_ONLY(CopyReason.READ_ONLY.message, copied = true),
  COPIED_BY_CHOICE("Copied", copied = true),
  COPIED_NO_FIELD("Copied, no field is focused", copied = true),

  /** The accessibility service is not connected. */
  COPIED_NOT_ENABLED("Copied, accessibility is off", copied = true),
  ;

  companion object {
    /** Maps the reason for copying to the outcome the person is told. */
    fun of(reason: CopyReason): InsertOutcome = when (reason) {
      CopyReason.PASSWORD -> COPIED_PASSWORD
      CopyReason.READ_ONLY -> COPIED_READ_ONLY
      CopyReason.CHOSEN -> COPIED_BY_CHOICE
    }
  }
}
