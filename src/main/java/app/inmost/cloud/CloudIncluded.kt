package app.inmost.cloud

import app.inmost.trial.FreeWeek
import app.inmost.trial.FreeWords
import app.inmost.trial.TrialState

/**
 * What the account is granted, in the words the app shows.
 */
internal object CloudIncluded {
    /**
     * What the account is granted: the trial and the weekly words after it. Null for a
     * licensed user.
     */
    fun included(state: TrialState): String? = when (state) {
        // Every state other than Licensed, Free included, gets the trial wording.
        TrialState.Licensed -> null
        else -> "${FreeWeek.days(CloudContract.Allowance.trialDays)} of unlimited " +
            "dictation, then ${FreeWords.words(CloudContract.Allowance.freeWordsPerWeek)} words a week."
    }

    /**
     * The running count of words used this week. Null outside the free state.
     */
    fun week(state: TrialState, wordsUsed: Int): String? {
        if (state != TrialState.Free) return null
        // The count is clamped so the line never reads over the limit: 2,350 used shows as 2,000
        // of 2,000, and a negative count shows as 0.
        val used = wordsUsed.coerceIn(0, CloudContract.Allowance.freeWordsPerWeek)
        return "${FreeWords.words(used)} of ${FreeWords.words(CloudContract.Allowance.freeWordsPerWeek)} words used this week."
    }
}
