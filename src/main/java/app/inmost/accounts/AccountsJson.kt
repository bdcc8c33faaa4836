package app.inmost.accounts

import java.time.Instant
import java.time.format.DateTimeParseException
import org.json.JSONException
import org.json.JSONObject

/** A string field, or null when it is missing, not a string, or empty. */
internal fun string(json: JSONObject, name: String): String? =
    (json.opt(name) as? String)?.takeIf { it.isNotEmpty() }

/** Epoch milliseconds of an ISO-8601 instant, or null when it does not parse. */
fun instantOf(text: String): Long? = try {
    // Text without a zone, such as a bare date, throws here and gives null.
    Instant.parse(text).toEpochMilli()
} catch (_: DateTimeParseException) {
    null
}

/**
 * A missing, empty or non-string field gives null without trying to parse.
 */
internal fun instant(json: JSONObject, name: String): Long? = string(json, name)?.let { instantOf(it) }

/** The `error` code in a failed body, or null. */
internal fun codeIn(body: String): String? = try {
    // A body that is not a JSON object, such as an HTML error page or an empty string, gives null.
    string(JSONObject(body), "error")
} catch (_: JSONException) {
    null
}
