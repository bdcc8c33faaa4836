package app.inmost.keyboard

import android.content.Context
import android.provider.Settings
import android.util.Log
import android.view.inputmethod.InputMethodManager

/**
 * What the phone says about which keyboards are enabled and which is in force.
 */
internal object Keyboards {
    private const val TAG = "InmostKeyboards"

    /** Whether a keyboard from this package is among the enabled keyboards. */
    fun enabled(context: Context, packageName: String): Boolean {
        val manager = manager(context)
        // Ids are compared by package. An id with no '/' matches when it equals the package name,
        // and a missing manager gives false.
        return manager
            ?.enabledInputMethodList.orEmpty()
            .any { ours(it.id, packageName) }
    }

    /**
     * Which keyboard is in force, as the phone names it, or null when it will not say.
     */
    fun current(context: Context): String? {
        // Reading the setting may be refused.
        return try {
            // The result is null when the setting is unset.
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.DEFAULT_INPUT_METHOD,
            )
        } catch (e: SecurityException) {
            Log.w(TAG, "the phone would not say which keyboard is in force", e)
            // A refused read is reported the same as an unset setting.
            null
        }
    }

    /**
     * Whether a keyboard component id names this package, compared by the part before
     * the '/'.
     */
    fun ours(id: String?, packageName: String): Boolean =
        id != null && id.substringBefore('/') == packageName

    /**
     * This is null when the service is unavailable, which enabled treats as nothing enabled.
     */
    private fun manager(context: Context): InputMethodManager? =
        context.getSystemService(InputMethodManager::class.java)
}
