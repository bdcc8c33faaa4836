package app.inmost.rewrite

import android.content.Context
import app.inmost.cloud.CloudClient
import app.inmost.cloud.CloudCredential
import app.inmost.cloud.CloudSettings
import app.inmost.cloud.KeystoreVault
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore

/**
 * The step that comes between the transcriber and the typer. [run] takes what was heard and
 * returns what should be typed, or keeps it as heard when rewriting is off or unavailable.
 */
class RewriteStep(
    private val prefs: AppPrefs,
    private val cloud: CloudSettings,
    private val rewriter: Rewriter,
    private val local: LocalRewrite? = null,
    private val call: (text: String, credential: CloudCredential, seconds: Int) -> CloudClient.Answer<CloudClient.Rewritten> =
        { text, credential, seconds -> CloudClient().rewrite(text, emptyList(), credential, seconds) },
) {

    /**
     * The engine this press is allowed to use, or null when the sentence would be kept
     * exactly as heard.
     */
    fun engine(): RewriteEngine? {
        // The user's opt-in is checked first. Only the on-phone engine is ever offered, and only
        // once it reports ready.
        if (!prefs.rewrite) return null
        return local?.takeIf { it.ready() }
    }

    /** Whether a press on this device would be rewritten. */
    fun on(): Boolean = engine() != null

    /** The user's own opt-in. */
    fun switchedOn(): Boolean = prefs.rewrite

    // Weights being present does not mean ready, so this can be true while on() is false.
    fun installed(): Boolean = local?.weights() != null

    /** True when a press is being rewritten without the sentence leaving the phone. */
    fun onPhone(): Boolean = local != null && local.ready()

    /**
     * The deadline a rewrite is given, sized from how many words the sentence has and the
     * stored rewrite preset.
     */
    fun waitMs(text: String): Long =
        RewriteBudget.waitMs(RewriteBudget.stored(prefs.rewritePreset), words(text))

    /**
     * Rewrite what was heard, or keep it.
     */
    fun run(text: String, waitMs: Long): RewriteResult {
        // Checked before engine() so a user who switched rewriting off sees the fixed Off reason,
        // not the local engine's refusal.
        if (!prefs.rewrite) {
            return RewriteResult.kept(text, RewriteSwitch.off)
        }
        val engine = engine()
        if (engine == null) {
            // Without a local engine there is no refusal to show, so the Off wording is reused.
            val reason = local?.refusal() ?: RewriteSwitch.off
            return RewriteResult.kept(text, reason)
        }
        // Remember which model produced the rewrite, when one is reported.
        return rewriter.tidy(engine, text, waitMs).also { result ->
            result.model?.let { prefs.lastRewriteModel = it }
        }
    }

    // words counts 0 for an empty or blank transcript, since splitting "" yields one empty piece,
    // which is filtered out. "  two  words " counts 2.
    companion object {
        /**
         * Built from the live device state.
         */
        fun forContext(context: Context): RewriteStep {
            // The application context is held, so the objects built here never keep an activity
            // alive.
            val app = context.applicationContext
            return RewriteStep(
                prefs = AppPrefs(SharedPrefsStore(app)),
                cloud = CloudSettings(KeystoreVault(app)),
                rewriter = Rewriter(),
                local = LocalRewrite.of(app),
            )
        }

        /** Words in the transcript, for sizing the deadline off its real length. */
        fun words(text: String): Int =
            text.trim().split(Regex("\\s+")).count { it.isNotEmpty() }
    }
}
