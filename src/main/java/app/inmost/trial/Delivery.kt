package app.inmost.trial

import android.content.Context
import app.inmost.streak.StreakLog

/**
 * Counts one delivered text against the Free words and the streak
 * log.
 */
object Delivery {
    fun count(context: Context, text: String, state: TrialState) {
        // The weekly words are spent only on Free, but the streak below counts every delivered
        // text's words in any state.
        FreeWords.of(context).record(text, state)
        StreakLog.of(context).add(FreeWords.wordCount(text))
    }
}
