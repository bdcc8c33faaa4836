package app.inmost.bubble

/**
 * Which control of the bubble a tap at the given position landed on.
 */
object LiveTap {
  enum class Outcome {
    CANCEL,
    FINISH,
    TAKE,
  }

  fun outcome(x: Float, y: Float, width: Int, height: Int): Outcome {
    val controls = BubblePill.controls(width.toFloat(), height.toFloat())
    // Cancel is tested before finish, so it wins where the two areas overlap; a tap outside both
    // counts as TAKE.
    return when {
      controls.cancel.holds(x, y) -> Outcome.CANCEL
      controls.finish.holds(x, y) -> Outcome.FINISH
      else -> Outcome.TAKE
    }
  }
}
