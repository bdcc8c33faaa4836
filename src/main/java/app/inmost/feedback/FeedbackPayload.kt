/*
 * Holds one feedback report and renders it as a JSON object with alphabetically sorted keys, each
 * value escaped the way the swipe records are.
 */
package app.inmost.feedback

import app.inmost.swipe.SwipeCapture

data class FeedbackPayload(
    val id: String,
    val createdAt: String,
    val installID: String,
    val kind: String,
    val message: String,
    val schema: String = "inmost.feedback/1",
    val appVersion: String? = null,
    val build: String? = null,
    val osVersion: String? = null,
    val architecture: String? = null,
    val email: String? = null,
    val logs: String? = null,
    val transcript: String? = null,
    val platform: String = "android",
) {
    fun body(): String {
        // sortedMapOf orders keys by string comparison, not insertion order, so "app_version"
        // comes before "architecture" and "platform" lands between "os_version" and "schema".
        val fields = sortedMapOf(
            "schema" to schema,
            "id" to id,
            "created_at" to createdAt,
            "install_id" to installID,
            "kind" to kind,
            "message" to message,
        )
        // A null optional field is left out entirely rather than written as null.
        appVersion?.let { fields["app_version"] = it }
        build?.let { fields["build"] = it }
        osVersion?.let { fields["os_version"] = it }
        architecture?.let { fields["architecture"] = it }
        email?.let { fields["email"] = it }
        logs?.let { fields["logs"] = it }
        transcript?.let { fields["transcript"] = it }
        fields["platform"] = platform
        // Every value is emitted as a JSON string, one "key" : "value" pair per line, two-space
        // indented.
        return fields.entries.joinToString(",\n", prefix = "{\n", postfix = "\n}") { (key, value) ->
            "  ${key.quoted()} : ${value.quoted()}"
        }
    }
}

/** This text as a JSON string literal, quotes included, quoted as the swipe records are. */
private fun String.quoted(): String = SwipeCapture.quoted(this)
