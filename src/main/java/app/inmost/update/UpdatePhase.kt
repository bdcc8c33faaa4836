package app.inmost.update

/** Where the one update affordance stands. DOWNLOADING renders but is never actionable. */
enum class UpdatePhase { AVAILABLE, DOWNLOADING, FAILED }
