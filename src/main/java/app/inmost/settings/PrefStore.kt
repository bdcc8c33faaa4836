package app.inmost.settings

import android.content.Context
import android.content.SharedPreferences

/** Key-value settings, read and written by [AppPrefs] and the stores of each part of the app. */
interface PrefStore {
    fun getString(key: String, default: String?): String?
    fun putString(key: String, value: String)
    fun getBoolean(key: String, default: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
    fun getInt(key: String, default: Int): Int
    fun putInt(key: String, value: Int)
    fun contains(key: String): Boolean
    fun remove(key: String)

    /** Calls [onChange] with each changed key until the returned function is called. */
    fun observe(onChange: (String) -> Unit): () -> Unit
}

/**
 * The settings prefs file behind every store. Any context will do: every instance opens the same
 * file.
 */
class SharedPrefsStore(context: Context) : PrefStore {
    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** SharedPreferences holds its listeners weakly, so the store keeps each one alive. */
    private val listeners = mutableSetOf<SharedPreferences.OnSharedPreferenceChangeListener>()

    override fun getString(key: String, default: String?): String? = prefs.getString(key, default)
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    override fun getBoolean(key: String, default: Boolean): Boolean = prefs.getBoolean(key, default)
    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    override fun getInt(key: String, default: Int): Int = prefs.getInt(key, default)
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
    override fun contains(key: String): Boolean = prefs.contains(key)
    override fun remove(key: String) = prefs.edit().remove(key).apply()

    override fun observe(onChange: (String) -> Unit): () -> Unit {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null) onChange(key)
        }
        synchronized(listeners) { listeners += listener }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        return {
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
            synchronized(listeners) { listeners -= listener }
        }
    }

    companion object {
        const val FILE = "settings"
    }
}
