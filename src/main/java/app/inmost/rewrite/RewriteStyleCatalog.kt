package app.inmost.rewrite

import android.content.Context
import org.json.JSONArray
import org.json.JSONException

/**
 * The [RewriteStyle]s the app offers, and which one is the default.
 *
 * Read once from the asset and held.
 */
class RewriteStyleCatalog(val all: List<RewriteStyle>) {

    /**
     * The style with this id, or the default if this build has no style by that id.
     */
    fun find(id: String?): RewriteStyle =
        all.firstOrNull { it.id == id } ?: default

    /** The one style marked as the default. */
    val default: RewriteStyle = all.first { it.isDefault }

    companion object {
        const val ASSET = "rewrite-styles.json"

        /**
         * Volatile so a catalog published inside the lock is seen by threads that read cached
         * without it. The second check inside the lock keeps the asset parsed only once.
         */
        @Volatile
        private var cached: RewriteStyleCatalog? = null

        fun of(context: Context): RewriteStyleCatalog =
            cached ?: synchronized(this) {
                cached ?: context.applicationContext.assets.open(ASSET)
                    .bufferedReader().use { it.readText() }
                    .let(::parse)
                    .also { cached = it }
            }

        /**
         * A missing required key throws JSONException. A missing guardNote becomes an empty string
         * and is rejected below.
         */
        @Throws(JSONException::class)
        fun parse(json: String): RewriteStyleCatalog {
            val array = JSONArray(json)
            val styles = (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                RewriteStyle(
                    id = o.getString("id"),
                    label = o.getString("label"),
                    // The example may be JSON null.
                    example = if (o.isNull("example")) null else o.getString("example"),
                    instruction = o.getString("instruction"),
                    guardNote = o.optString("guardNote"),
                    guard = guard(o.getString("guard")),
                    isDefault = o.getBoolean("default"),
                )
            }
            // isNull is also true for an absent key, so only the has() check catches a missing
            // example. These checks also ensure there is exactly one default, so default's first()
            // cannot throw.
            require(styles.isNotEmpty()) { "the rewrite styles asset holds no styles" }
            // Every entry must carry the key, even when its value is null.
            require((0 until array.length()).all { array.getJSONObject(it).has("example") }) {
                "a rewrite style declares no example"
            }
            require(styles.distinctBy { it.id }.size == styles.size) { "two rewrite styles share an id" }
            require(styles.count { it.isDefault } == 1) { "the rewrite styles asset does not name one default" }
            require(styles.none { it.guardNote.isBlank() }) { "a rewrite style has no guard note" }
            return RewriteStyleCatalog(styles)
        }

        /**
         * An unknown guard name fails the whole catalog rather than dropping that one style.
         */
        private fun guard(name: String): RewriteStyle.Guard =
            RewriteStyle.Guard.values().firstOrNull { it.name == name }
                ?: error("the rewrite styles asset names a guard class this app does not have: $name")
    }
}
