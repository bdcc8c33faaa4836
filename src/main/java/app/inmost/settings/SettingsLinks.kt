package app.inmost.settings

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log

/**
 * Opens the Android settings pages Inmost needs.
 *
 * For the overlay permission there are two levels: Inmost's own entry in the
 * list of apps, and that list itself. The app's page is tried first, then the
 * list.
 */
internal object SettingsLinks {

    /** Opens Inmost's entry in the overlay permission list, or failing that the list. */
    fun openOverlay(context: Context) {
        // The || stops at the first page that opens, so the list is tried only when Inmost's page
        // fails.
        val opened = tryStart(context, appInfo(context)) ||
            tryStart(context, Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION))
        if (!opened) {
            Log.w(TAG, "no page opens for the overlay: neither Inmost's page nor the list")
        }
    }

    fun openAccessibility(context: Context) {
        // The result is dropped, so a failure here is only logged.
        tryStart(context, Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
    }

    // ── location ─────────────────────────────────────────────────────────

    private fun appInfo(context: Context) = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${context.packageName}"),
    )

    fun tryStart(
        context: Context,
        intent: Intent,
    ): Boolean = try {
        // Starting an activity from a non-Activity context needs NEW_TASK, or startActivity
        // throws. This adds the flag to the caller's intent.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "no activity for ${intent.action}", e)
        false
    } catch (e: SecurityException) {
        Log.w(TAG, "refused ${intent.action}", e)
        false
    }

    private const val TAG = "InmostSettings"
}
