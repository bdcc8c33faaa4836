/*
 * Report kinds, each pairing a lowercase wire code with a readable label.
 */
package app.inmost.feedback

enum class FeedbackKind(val wire: String, val label: String) {
  /**
   * FeedbackDraft starts with this kind by default.
   */
  Bug("bug", "Something went wrong"),
  Idea("idea", "I want it to work differently"),
  Praise("praise", "It worked well"),
}
