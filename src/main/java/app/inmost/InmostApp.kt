package app.inmost

import android.app.Application
import android.os.Build

import app.inmost.android.BuildConfig
import app.inmost.dictation.TakeLedger
import app.inmost.feedback.Diagnostics
import app.inmost.record.DictationNotice
import app.inmost.rewrite.LlamaRuntime
import app.inmost.rewrite.releasesModel

/**
 * Runs once per process, before any Activity, only when this class is named as the application in
 * the manifest.
 */
class InmostApp : Application() {
    override fun onCreate() {
        super.onCreate()
        val diagnostics = Diagnostics.of(this)
        // Before any Activity: a crash anywhere in Inmost.
        diagnostics.watchCrashes()
        // Which build writes here, so a report stands alone.
        diagnostics.write(
                "launch ${BuildConfig.VERSION_NAME} ${BuildConfig.BUILD_STAMP} " +
                        "on Android ${Build.VERSION.RELEASE}"
        )
        // A take still open in the ledger ended with the last process: Home says so.
        TakeLedger.of(this).recover()?.let(DictationNotice::said)
    }

    /** Memory running short frees the rewrite model; the next rewrite loads it again. */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (releasesModel(level)) LlamaRuntime.close()
    }
}
