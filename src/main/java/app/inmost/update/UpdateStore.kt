package app.inmost.update

import android.content.Context
import app.inmost.settings.PrefStore
import app.inmost.settings.SharedPrefsStore
import org.json.JSONException
import org.json.JSONObject

/** What the settings prefs file remembers of the update check. */
class UpdateStore(private val prefs: PrefStore) {
    /** The stored answer, or null when none is stored or it does not parse. */
    fun read(): UpdateAnswer? {
        // No stored key reads as no answer.
        val raw = prefs.getString(KEY, null) ?: return null
        return try {
            val obj = JSONObject(raw)
            UpdateAnswer(
                checkedAt = obj.getLong("checkedAt"),
                build =
                    if (obj.has("versionCode")) {
                        // A missing size reads as 0.
                        PublishedBuild(
                            versionCode = obj.getInt("versionCode"),
                            version = obj.getString("version"),
                            apkUrl = obj.getString("apkUrl"),
                            sha256 = obj.getString("sha256"),
                            size = obj.optLong("size"),
                        )
                    } else {
                        null
                    },
            )
        } catch (e: JSONException) {
            // An unreadable entry reads as no answer.
            null
        }
    }

    /** Writes [answer] as the one stored doc, replacing whatever was there. */
    fun write(answer: UpdateAnswer) {
        prefs.putString(KEY, JSONObject().apply {
            put("checkedAt", answer.checkedAt)
            // A null build writes only checkedAt, which read turns back into a null build.
            answer.build?.let {
                put("versionCode", it.versionCode)
                put("version", it.version)
                put("apkUrl", it.apkUrl)
                put("sha256", it.sha256)
                put("size", it.size)
            }
        }.toString())
    }

    companion object {
        const val KEY = "update.published"

        fun of(context: Context): UpdateStore = UpdateStore(SharedPrefsStore(context))
    }
}
