package app.inmost.update

import org.json.JSONException
import org.json.JSONObject

/**
 * Разбор `android.json` — описания опубликованной сборки.
 */
internal object PublishedManifest {

    const val URL = "https://appshop.example/downloads/android.json"

    /** sha256 в hex: ровно 64 строчных символа. */
    private val DIGEST = Regex("^[0-9a-f]{64}$")

    /**
     * null, если манифест не для этого пакета или в нём нет пригодной сборки.
     */
    fun parse(body: String, packageName: String): PublishedBuild? {
        val json = try {
            JSONObject(body)
        } catch (e: JSONException) {
            return null
        }
        // Манифест другого пакета не подходит.
        if (json.optString("package") != packageName) return null
        // 7, 7.0 and "7" all give 7. A missing or non-numeric value rejects the manifest.
        val versionCode = number(json.opt("versionCode"))?.toInt() ?: return null
        if (versionCode <= 0) return null
        val version = json.optString("version").trim()
        val apkUrl = json.optString("apkUrl").trim()
        // The digest is lowercased before the regex check, so uppercase hex is accepted and stored
        // lowercase.
        val sha256 = json.optString("sha256").trim().lowercase()
        // Нужны версия, https-ссылка и корректный sha256.
        if (version.isEmpty() || !apkUrl.startsWith("https://") || !DIGEST.matches(sha256)) return null
        // A missing or unreadable size becomes 0 instead of rejecting the build.
        return PublishedBuild(
            versionCode = versionCode,
            version = version,
            apkUrl = apkUrl,
            sha256 = sha256,
            size = number(json.opt("size"))?.toLong() ?: 0L,
        )
    }

    /** Число из JSON: числом или строкой с числом. */
    private fun number(value: Any?): Number? =
        when (value) {
            is Number -> value
            is String -> value.trim().toDoubleOrNull()
            else -> null
        }
}
