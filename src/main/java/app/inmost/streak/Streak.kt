package app.inmost.streak

/**
 * The daily word-count streak.
 *
 * Pure functions of a count map and today; the storage is [StreakLog].
 */
object Streak {
  /** Words a day needs to count towards the streak. */
  const val GOAL = 100

  /**
   * The run of counted days up to and including [today]. If today has not
   * reached the goal yet, the run is counted from yesterday.
   */
  fun runLength(counts: Map<Long, Int>, today: Long): Int {
    var day = if ((counts[today] ?: 0) >= GOAL) today else today - 1
    var run = 0
    while ((counts[day] ?: 0) >= GOAL) {
      run++
      day--
    }
    return run
  }

  /**
   * The word-strip line for [today]: the run once it is at least two days, and
   * today's words while the goal is not yet reached; null when there is neither.
   */
  fun line(counts: Map<Long, Int>, today: Long): String? {
    val run = runLength(counts, today)
    val lines = buildList {
      if (run >= 2) add("$run day streak")
      val mine = counts[today] ?: 0
      if (mine < GOAL) add("$mine of $GOAL words today")
    }
    return lines.joinToString(" · ").ifEmpty { null }
  }
}
