package app.inmost.engines

import android.content.Context
import app.inmost.cloud.CloudDictation
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore

/**
 * Whether dictation can run right now: either cloud dictation is on, or the
 * selected device model's weights are on the phone.
 */
internal object EngineReady {

    /** Uses [answer] when one is set, otherwise the real check. */
    fun now(context: Context): Boolean = (answer ?: ::ready)(context)

    /** When set, answers in place of the real readiness check. */
    @Volatile
    internal var answer: ((Context) -> Boolean)? = null

    private fun ready(ctx: Context): Boolean {
        // Cloud dictation needs no local weights, so the model lookup is skipped whenever it is
        // on.
        if (CloudDictation.forContext(ctx).on()) return true

        // The same store instance feeds both the model choice and the weights check.
        val store = ModelStore.of(ctx)
        return LocalSpeech.weightsOnPhone(
            ctx,
            Models.deviceOf(AppPrefs(SharedPrefsStore(ctx)), store),
            store,
        )
    }
}
