package app.inmost.warmup

/** Summary numbers of a warm-up; [share] is the first-try ratio. */
data class WarmupSummary(val swipes: Int, val rightFirstTry: Int, val bytes: Long) {
    /**
     * No swipes gives 0; 9 of 12 gives 0.75.
     */
    val share: Float get() = if (swipes == 0) 0f else rightFirstTry.toFloat() / swipes
}
