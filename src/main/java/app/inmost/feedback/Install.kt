package app.inmost.feedback

import app.inmost.settings.PrefStore
import java.util.UUID

/** A per-install identifier: minted once, kept in the settings store. */
object Install {
    private const val KEY = "install_id"

    fun id(store: PrefStore): String {
        // An existing id is returned unchanged; a fresh one is written only when none is stored.
        store.getString(KEY, null)?.let { return it }
        val fresh = UUID.randomUUID().toString()
        store.putString(KEY, fresh)
        return fresh
    }
}
