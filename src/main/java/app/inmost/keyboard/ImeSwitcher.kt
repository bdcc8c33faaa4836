package app.inmost.keyboard

import android.content.Context
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.database.ContentObserver
import android.provider.Settings
import android.util.Log
import android.view.inputmethod.InputMethodManager

import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore

class ImeSwitcher(
    context: Context,
) {
    /**
     * The application context is kept so the switcher never holds on to a service or activity.
     */
    private val context = context.applicationContext

    private val prefs by lazy { AppPrefs(SharedPrefsStore(this.context)) }
    private val manager by lazy { this.context.getSystemService(InputMethodManager::class.java) }

    private companion object {
        const val TAG = "InmostIme"
        // How long back() waits before checking whether the switch took hold.
        const val CHECK_MS = 600L
    }

    fun current(): String? = Keyboards.current(context)

    fun isOurs(id: String?): Boolean = Keyboards.ours(id, context.packageName)

    /**
     * Records the current keyboard as the one to go back to, unless it is ours or already recorded.
     *
     * Ours is skipped: writing it back would point back() at ourselves.
     */
    fun remember() {
        val id = current() ?: return
        // An unchanged id is not rewritten, so repeated setting changes cause no extra writes.
        if (!isOurs(id) && prefs.previousIme != id) {
            prefs.previousIme = id
            Log.i(TAG, "the keyboard you came from is $id")
        }
    }

    /**
     * The keyboard to go back to, or null if there is none (see [ImeHistory.target]).
     */
    fun target(): String? = ImeHistory.target(prefs.previousIme, context.packageName)

    /** The keyboard's name as the user sees it, or null when it isn't enabled. */
    fun name(id: String): String? =
        manager?.enabledInputMethodList?.firstOrNull { it.id == id }?.loadLabel(context.packageManager)?.toString()

    /**
     * Watches the default keyboard setting; on each change, remembers the current keyboard and runs
     * [onChange] on the main thread.
     *
     * @return A lambda that removes the observer.
     */
    fun watch(onChange: () -> Unit = {}): () -> Unit {
        val handler = Handler(Looper.getMainLooper())
        val observer =
            object : ContentObserver(handler) {
                // Runs on the main thread because the handler uses the main looper.
                override fun onChange(selfChange: Boolean) {
                    remember()
                    onChange.invoke()
                }
            }
        // Only this exact setting is watched, not URIs beneath it.
        context.contentResolver.registerContentObserver(
            Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD),
            false,
            observer,
        )
        // Callers must run this to unregister; until then the observer lives as long as the
        // application context.
        return { context.contentResolver.unregisterContentObserver(observer) }
    }

    /**
     * Hand the field over to [id]; also how Inmost gives it back (see [back]).
     *
     * @param token The calling service's window token.
     * @return Whether the call went through without throwing.
     */
    fun switchTo(
        id: String,
        token: IBinder?,
    ): Boolean {
        return try {
            // With no manager this does nothing and still reports true.
            manager?.setInputMethod(token, id)
            true
        } catch (e: Exception) {
            // Switching can fail; report it and let the caller fall back.
            Log.w(TAG, "could not switch to $id", e)
            false
        }
    }

    /**
     * Hand the field back to the keyboard the user came from; see [target] for what that means.
     *
     * If after [CHECK_MS] the current keyboard is still ours, the system picker is shown instead.
     *
     * @param token The calling service's window token, passed through to switchTo.
     * @return true if a target was found and the switch was issued.
     */
    fun back(token: IBinder?): Boolean {
        val target = target() ?: return false
        Log.i(TAG, "switching to the keyboard you came from: $target")
        if (!switchTo(target, token)) return false
        // If the switch didn't take, let the user choose from the picker.
        Handler(Looper.getMainLooper()).postDelayed({
            // The picker opens only if we are still the current keyboard at that moment.
            if (isOurs(current())) picker()
        }, CHECK_MS)
        return true
    }

    /**
     * Show the system's keyboard picker.
     */
    fun picker() {
        manager?.showInputMethodPicker()
    }
}
