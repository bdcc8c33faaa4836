package app.inmost.settings

import android.content.pm.PackageManager
import app.inmost.cloud.CloudClient
import app.inmost.cloud.CloudDictation
import app.inmost.cloud.CloudSwitch
import app.inmost.dictation.DictationInFlight
import app.inmost.engines.DownloadOutcome
import app.inmost.engines.ModelDownload
import app.inmost.engines.Models
import app.inmost.engines.VoiceModel
import app.inmost.rewrite.RewriteModel
import app.inmost.rewrite.RewriteModelCatalog
import app.inmost.rewrite.RewriteSwitch
import java.io.File

// The actions Settings screens ask for: picking models, downloading them, the
// language model switch, and the kept takes.

// Turn a model on, or say plainly why not.
fun SettingsActivity.activate(row: VoiceModel) {
    val ramBytes = totalRamBytes()
    val hasCredential = cloud.hasCredential()
    val decision = Models.action(
        row, store.installed(row), Models.activeId(prefs, cloud, store),
        hasCredential, ramBytes,
    )
    // A reason tied to the row, RAM or credential wins. The action's refusal is consulted only
    // when there is none.
    val reason = Models.reason(row, ramBytes, hasCredential)
        ?: Models.refusal(decision, DictationInFlight.any())
    if (reason != null) {
        downloadNotes[row.id] = reason; render(); return
    }
    if (!row.cloud) {
        // A local pick turns the cloud off so only one engine is active.
        cloud.enabled = false; prefs.model = row.id; downloadNotes.remove(row.id); render(); return
    }
    val credential = cloud.credential()
    if (credential == null) {
        downloadNotes[row.id] = CloudSwitch.refusal(false, null).orEmpty(); render(); return
    }
    // Check the cloud account's usage before enabling it.
    cloudNote = "Checking the cloud…"; render()
    Thread {
        val outcome = CloudClient().usage(credential)
        runOnUiThread {
            val failure = (outcome as? CloudClient.Answer.Failed)?.failure
            val refusal = CloudSwitch.refusal(true, failure)
            // The cloud stays on only when the usage check produced no refusal. A failed check
            // leaves it off with the reason under the row.
            cloud.enabled = refusal == null
            cloudNote = refusal
            if (refusal == null) downloadNotes.remove(row.id) else downloadNotes[row.id] = refusal
            render()
        }
    }.start()
}

// Fetch a local model and report the outcome under its row.
fun SettingsActivity.startDownload(row: VoiceModel) {
    // The map entry marks a fetch in flight, so a second tap on the same row starts nothing.
    if (downloads.containsKey(row.id)) return // one fetch per model
    downloads[row.id] = 0f
    downloadNotes.remove(row.id)
    render()
    Thread {
        val outcome = ModelDownload(store).download(row) { fraction ->
            runOnUiThread {
                // Progress arrives on the worker thread and is applied on the UI thread.
                downloads[row.id] = fraction
                // Update just the status label, not the whole screen.
                modelStatus[row.id]?.text = progressLabel(fraction)
            }
        }
        runOnUiThread {
            downloads.remove(row.id)
            downloadNotes[row.id] = when (outcome) {
                is DownloadOutcome.Ready -> "Verified."
                is DownloadOutcome.Failed -> outcome.sentence
            }
            render()
        }
    }.start()
}

/**
 * Clamped, then truncated: 0.456 shows "Downloading 45%", and 1.2 shows "Downloading 100%".
 */
fun progressLabel(fraction: Float) = "Downloading ${(fraction.coerceIn(0f, 1f) * 100).toInt()}%"

// Fetch the language model. Asking again for the model already downloading is
// ignored; picking a different one abandons the running fetch and starts anew.
fun SettingsActivity.startRewriteDownload(model: RewriteModel) {
    if (rewriteDownload != null) {
        if (rewriteModel == model.id) return // already streaming this one
        // A row was picked mid-fetch: abandon the old one (stale writes drop
        // themselves via the generation check) and start fresh for the pick.
        stopRewriteDownload()
    }
    // Each fetch captures its own generation. Any later start or stop bumps the counter and makes
    // this worker's callbacks stale.
    val attempt = ++rewriteAttempt
    rewriteModel = model.id
    rewriteNote = null
    rewriteDownload = 0f
    render()
    runInBackground {
        // Evaluated lazily, so it reflects cancellations that happen while the fetch runs.
        val stale = { attempt != rewriteAttempt }
        val onProgress: (Float) -> Unit = { fraction ->
            runOnUiThread {
                if (attempt == rewriteAttempt) {
                    rewriteDownload = fraction
                    // Update the picker row in place instead of a full render().
                    rewriteLines[model.id]?.text = progressLabel(fraction)
                }
            }
        }
        // One silent retry if the network failed and the attempt is still current.
        val outcome = fetchRewrite(model, onProgress, stale)
        // At most one retry, and only for network failures.
        val final = if (outcome is DownloadOutcome.Failed && outcome.network && !stale()) {
            fetchRewrite(model, onProgress, stale)
        } else outcome
        runOnUiThread {
            // The user cancelled (or picked another row): the generation moved on
            // and the dead worker's verdict must not write the screen.
            if (attempt != rewriteAttempt) return@runOnUiThread
            rewriteDownload = null
            rewriteModel = null
            // Read and cleared before branching so a later fetch never inherits this request.
            val wanted = rewriteWanted
            rewriteWanted = false
            when (final) {
                is DownloadOutcome.Ready -> {
                    prefs.rewriteModel = model.id
                    // The switch turns on only if it was asked for during this fetch and the phone
                    // now passes.
                    if (wanted && phone().ready()) prefs.rewrite = true
                    // When the switch stays off, the refusal says why.
                    rewriteNote = if (prefs.rewrite) null else phone().refusal()
                }
                is DownloadOutcome.Failed -> {
                    // The switch was waiting on this fetch: turn it back off.
                    if (wanted) prefs.rewrite = false
                    rewriteNote = final.sentence
                }
            }
            render()
        }
    }
}

// Orphan the current fetch: bumping the generation makes the running worker stale.
private fun SettingsActivity.stopRewriteDownload() {
    // Leaves rewriteWanted and prefs alone. Callers that cancel must reset those themselves.
    rewriteAttempt++
    rewriteDownload = null
    rewriteModel = null
}

// Cancelling a fetch turns the switch off too.
fun SettingsActivity.cancelRewriteDownload() {
    stopRewriteDownload()
    rewriteWanted = false
    prefs.rewrite = false
    rewriteNote = RewriteSwitch.canceled
    render()
}

// Pick the model: switch to an installed one now, or fetch first and switch when
// the download is verified.
fun SettingsActivity.pickRewriteModel(model: RewriteModel) {
    rewriteNote = null
    if (store.installed(model)) {
        // A fetch of another model still running is abandoned, so its end cannot undo this pick. A
        // switch that waited on that fetch is decided now, on the model picked.
        stopRewriteDownload()
        prefs.rewriteModel = model.id
        if (rewriteWanted) { rewriteWanted = false; setRewrite(true); return }
        render()
    } else {
        startRewriteDownload(model)
    }
}

// Turning the switch ON takes effect at once when the phone is ready; otherwise
// the picked model is fetched with the switch waiting on it, or the refusal is
// shown if the model is already here. Turning it OFF also cancels a fetch still
// running, so nothing turns on later behind a switch that is visibly off.
fun SettingsActivity.setRewrite(wants: Boolean) {
    if (!wants) {
        // A running fetch is cancelled, which also writes the cancellation note.
        if (rewriteDownload != null) cancelRewriteDownload()
        else { prefs.rewrite = false; rewriteNote = null; render() }
        return
    }
    if (phone().ready()) {
        prefs.rewrite = true
        rewriteNote = null
        render()
        return
    }
    val model = RewriteModelCatalog.picked(prefs.rewriteModel)
    if (store.installed(model)) {
        // Resources present but the phone says no: show why.
        rewriteNote = phone().refusal()
        render()
    } else {
        rewriteWanted = true
        startRewriteDownload(model)
    }
}

// The takes kept on the device.
fun SettingsActivity.keptTakes(): List<File> =
    File(filesDir, CloudDictation.KEPT_TAKES).listFiles()?.toList().orEmpty()

fun SettingsActivity.clearKeptTakes() {
    keptTakes().forEach { it.delete() }
    // A directory is removed only once empty, hence the files go first.
    File(filesDir, CloudDictation.KEPT_TAKES).delete()
}

fun SettingsActivity.versionName(): String =
    try {
        // A missing package or a null versionName both yield an empty string.
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: PackageManager.NameNotFoundException) { "" }
