/*
 * Looks up one fixed settings activity and opens it only if the system resolves it and it is
 * exported. settings just queries the PackageManager. open acts on that answer and reports whether
 * it started anything, so a false result means nothing was launched.
 */
package app.inmost.home

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager

// Opens the settings screen where Pixel's Quick Tap gesture is switched on.
object QuickTap {

    const val DETAIL = "Opens Inmost only."

    private const val SETTINGS_PACKAGE = "com.google.android.settings"

    private const val SETTINGS_ACTIVITY =
        "com.google.android.settings.gestures.QuickTapSettingsActivity"

    // Null when the screen is missing or not exported.
    fun settings(pm: PackageManager): ComponentName? {
        val component = ComponentName(SETTINGS_PACKAGE, SETTINGS_ACTIVITY)
        val info = pm.resolveActivity(Intent().setComponent(component), PackageManager.MATCH_DEFAULT_ONLY)
            ?.activityInfo ?: return null
        // The component is rebuilt from the resolved info rather than reusing the constant names.
        return if (info.exported) ComponentName(info.packageName, info.name) else null
    }

    fun open(activity: Activity): Boolean {
        val component = settings(activity.packageManager) ?: return false
        activity.startActivity(Intent().setComponent(component))
        return true
    }
}
