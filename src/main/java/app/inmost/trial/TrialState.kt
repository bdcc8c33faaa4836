package app.inmost.trial

/** Where the user stands with the trial. */
sealed interface TrialState {
    /** In the trial. `daysLeft` counts down to its end. */
    data class Trial(val daysLeft: Int) : TrialState

    /** Past the trial without a licence. */
    data object Free : TrialState

    /** Bought. */
    data object Licensed : TrialState
}
