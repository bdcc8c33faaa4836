package app.inmost.update

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import java.io.File
import java.io.IOException

/** Platform steps for handing an update to the installer. Framework seams over `Context` and
 *  `PackageManager`; the routing decision itself is the pure [route]. */
object UpdateInstall {
    const val PLAY_STORE = "com.android.vending"

    /** The pure decision: a self-updating build that Play did NOT install downloads; anything else
     *  defers to Play Store. */
    fun route(installer: String?, selfUpdate: Boolean): UpdateRoute =
        if (selfUpdate && installer != PLAY_STORE) UpdateRoute.DOWNLOAD else UpdateRoute.PLAY

    /** Who installed us; null when unknown. */
    fun installer(context: Context): String? = try {
        // Both lookups throw NameNotFoundException for an unknown package. API 30 and later use
        // getInstallSourceInfo, and older levels use the earlier call.
        if (Build.VERSION.SDK_INT >= 30)
            context.packageManager.getInstallSourceInfo(context.packageName).installingPackageName
        else context.packageManager.getInstallerPackageName(context.packageName)
    } catch (m: PackageManager.NameNotFoundException) {
        // A null installer never equals PLAY_STORE, so route sends a self-updating build to
        // DOWNLOAD.
        null
    }

    /** The Play listing for the launch. */
    fun playListing(packageName: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))

    /** The web listing, for a device where Play is not there. */
    fun webListing(packageName: String): Intent =
        Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$packageName"),
        )

    /** Hands an APK to the system installer. True when the hand-off was made. */
    fun handToInstaller(context: Context, apk: File): Boolean = try {
        val installer = context.packageManager.packageInstaller
        val id =
            installer.createSession(
                PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                    // The install fails if the APK's package differs from ours.
                    setAppPackageName(context.packageName)
                },
            )
        installer.openSession(id).use { session ->
            // A write that fails abandons the session, so no half-written install stays staged.
            try {
                session.openWrite(apk.name, 0, apk.length()).use { out ->
                    apk.inputStream().use { input -> input.copyTo(out) }
                    // Flush the written bytes to disk before the stream closes and the session
                    // commits.
                    session.fsync(out)
                }
            } catch (failure: Exception) {
                session.abandon()
                throw failure
            }
            // Commit returns at once and the outcome reaches UpdateInstallReceiver, so true means
            // handed off, not installed.
            session.commit(status(context))
        }
        true
    } catch (io: IOException) {
        // An unreadable APK or a refused session reports false rather than throwing.
        false
    } catch (sec: SecurityException) {
        false
    }

    /** Where PackageInstaller hears back. */
    private fun status(context: Context): IntentSender =
        PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, UpdateInstallReceiver::class.java),
            if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            else PendingIntent.FLAG_UPDATE_CURRENT,
        ).intentSender
}
