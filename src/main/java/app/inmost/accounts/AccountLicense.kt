package app.inmost.accounts

import app.inmost.settings.PrefStore

/**
 * What this device remembers about the licence, kept in [PrefStore] so it can be read
 * without asking the account service. It is written each time an account is seen and
 * removed when the session is let go.
 */
object AccountLicense {
    /**
     * Changing this key leaves any value already stored unread.
     */
    const val KEY = "licensed"

    /** Remember what [account] found. */
    fun record(prefs: PrefStore, account: Account) {
        // Kept as the text "true" or "false"; licensed() accepts only "true", so a missing key
        // reads as unlicensed.
        prefs.putString(KEY, if (account.licensed) "true" else "false")
    }

    /** Forget the answer when there is no longer anyone to hold for. */
    fun forget(prefs: PrefStore) = prefs.remove(KEY)

    /** Whether this device currently stands behind a licence. */
    fun licensed(
        prefs: PrefStore,
        signedIn: () -> Boolean,
    ): Boolean? =
        prefs.getString(KEY, null) == "true" &&
            // No session, no licence – without touching the network to find out.
            signedIn()
}
