/*
 * Runs a transcript through an on-phone model only when the weights are installed, a native engine
 * factory was given, and the thermal status is below TOO_WARM. Otherwise it returns the transcript
 * unchanged with a sentence saying why. refusal() and tidy() check the same three conditions in
 * the same order with the same sentences, so ready() tells a caller in advance what tidy() would
 * do. The model's answer passes through a style guard, and only a Text verdict replaces the
 * transcript. of() builds an instance from the app's preferences, model store and thermal service.
 */
package app.inmost.rewrite

import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.Log
import app.inmost.engines.ModelStore
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import java.io.File

class LocalRewrite(
    private val store: ModelStore,
    val model: RewriteModel,
    private val thermals: Thermals,
    val style: () -> RewriteStyle,
    private val open: ((File, RewriteStyle) -> LocalEngine)?,
    private val log: (String) -> Unit = {},
) : RewriteEngine {

    val canRun: Boolean get() = open != null
    // Builds the path from the store's directory and the model's file name only when the store
    // reports the model installed. It does not check that the file exists.
    fun weights(): File? = store.installed(model).let { on -> if (on) File(store.dir(model), model.file.name) else null }

    fun refusal(): String? {
        if (weights() == null) return "The tidy-up model is not on this phone, so the transcript is as it was heard. Nothing was sent."
        if (open == null) return "The on-phone tidy-up is not in this build yet, so the transcript is as it was heard."
        if (thermals.status() >= Thermals.TOO_WARM) return "Too warm to tidy up on this phone, so the transcript is as it was heard. Nothing was sent."
        return null
    }

    fun ready(): Boolean = refusal() == null

    // Null when the model has no score or its score reaches RewriteGate.bar. For example, a score
    // of 17 against a bar of 20 returns the note.
    fun belowBar(): String? = model.score?.let { score ->
        if (RewriteGate.passes(score)) null
        else "Runs because you turned it on, below the ${RewriteGate.bar} it was measured against."
    }

    override fun tidy(text: String, waitMs: Long): RewriteResult {
        val weights = weights()
        if (weights == null) return RewriteResult.kept(text,
            "The tidy-up model is not on this phone, so the transcript is as it was heard. Nothing was sent.")
        // Copying the property into a local lets the compiler treat it as non-null for the call
        // below.
        val maker = open
        if (maker == null) return RewriteResult.kept(text,
            "The on-phone tidy-up is not in this build yet, so the transcript is as it was heard.")
        if (thermals.status() >= Thermals.TOO_WARM) return RewriteResult.kept(text,
            "Too warm to tidy up on this phone, so the transcript is as it was heard. Nothing was sent.")

        val style = style()
        // Timing starts before the engine is made, so the logged duration includes opening it.
        val started = System.nanoTime()
        // A thrown exception or a LinkageError from the native side keeps the original text; only
        // the exception case is logged.
        val said = try {
            maker(weights, style).tidy(text, waitMs)
        } catch (e: Exception) {
            log("the tidy-up threw: $e")
            return RewriteResult.kept(text,
                "The tidy-up did not answer on this phone, so the transcript is as it was heard. Nothing was sent.")
        } catch (e: LinkageError) {
            return RewriteResult.kept(text,
                "The tidy-up did not answer on this phone, so the transcript is as it was heard. Nothing was sent.")
        }
        // The guard gets the model's answer, the prompt text built from the transcript, and the
        // style's guard. Refused and Empty verdicts keep the original text.
        return when (val verdict = RewriteStyleGuard.verdict(said, RewritePrompt.text(text), style.guard)) {
            is RewriteStyleGuard.Verdict.Text -> {
                // Nanoseconds over 1_000_000 give milliseconds, so 2_350_000_000 ns logs 2350 ms.
                val took = (System.nanoTime() - started) / 1_000_000
                log("local model rewrote in ${took} ms with ${model.name} in ${style.id}: \"${verdict.text}\"")
                RewriteResult(verdict.text, model = model.name)
            }
            is RewriteStyleGuard.Verdict.Refused -> {
                log("the tidy-up was refused in ${style.id}: ${verdict.refusal.sentence}")
                RewriteResult.kept(text, RewriteResult.refused)
            }
            RewriteStyleGuard.Verdict.Empty ->
                RewriteResult.kept(text, RewriteResult.empty)
        }
    }

    companion object {
        fun of(context: Context): LocalRewrite {
            val app = context.applicationContext
            val prefs = AppPrefs(SharedPrefsStore(app))
            // Equivalent to (flags and FLAG_DEBUGGABLE) != 0. This turns on verbose engine output
            // and logging only in debuggable builds.
            val debug = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
            val nativeLibs = app.applicationInfo.nativeLibraryDir
            val catalog = RewriteStyleCatalog.of(app)
            return LocalRewrite(
                store = ModelStore.of(app),
                model = RewriteModelCatalog.picked(prefs.rewriteModel),
                thermals = PowerThermals(app),
                style = { catalog.find(prefs.rewriteStyle) },
                open = if (!LlamaRuntime.available) null
                    else { file, style -> LlamaRuntime.engine(file, nativeLibs, style, verbose = debug) },
                log = if (!debug) ({ }) else ({ line -> Log.i("InmostRewrite", line) }),
            )
        }
    }
}
