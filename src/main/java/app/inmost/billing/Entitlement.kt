package app.inmost.billing

import app.inmost.settings.PrefStore

/**
 * The one fact the app keeps about payment: that this install was paid for.
 * It is a cache of what Play reports, not the proof itself.
 */
object Entitlement {
    /** Preference key holding the purchase flag. */
    const val KEY = "purchased"

    /** Remember the purchase. */
    fun record(prefs: PrefStore) {
        // Stored as the string "true" because licensed() compares against exactly that.
        prefs.putString(KEY, "true")
    }

    /** Forget the purchase. */
    fun clear(prefs: PrefStore) {
        prefs.remove(KEY)
    }

    /** Whether this install is recorded as paid. */
    fun licensed(prefs: PrefStore): Boolean = prefs.getString(KEY, null) == "true"
}
