package app.inmost.words

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The vocabulary file: the learned fixes, in application order, and the lexicon's words. Stored as
 * one JSON object tagged with [FORMAT]; [write] and [parse] round-trip.
 */
class WordsDocument private constructor(val fixes: List<Fix>, val words: List<Word>) {

    fun withFixes(fixes: List<Fix>) = WordsDocument(fixes, words)

    fun withWords(words: List<Word>) = WordsDocument(fixes, words)

    fun write(): String = JSONObject()
        .put("format", FORMAT)
        .put("fixes", JSONArray(fixes.map {
            JSONObject().put("heard", it.heard).put("replace", it.replace).put("match", it.match.wire)
        }))
        .put("words", JSONArray(words.map { JSONObject().put("word", it.word).put("uses", it.uses) }))
        .toString()

    companion object {
        const val FORMAT = "inmost.words"

        val EMPTY = WordsDocument(emptyList(), emptyList())

        /**
         * Reads a stored document. Text that is not such a document throws [WordsError]; a fix
         * whose match this build cannot read is skipped.
         */
        fun parse(text: String): WordsDocument {
            val root = try {
                JSONObject(text)
            } catch (e: JSONException) {
                throw WordsError("not_json", e.message ?: "not a JSON object")
            }
            val format = root.optString("format")
            if (format != FORMAT) throw WordsError("format", "not a words document: \"$format\"")
            return try {
                val fixes = root.optJSONArray("fixes").objects().mapNotNull { o ->
                    FixMatch.of(o.optString("match", FixMatch.LITERAL.wire))
                        ?.let { Fix(o.getString("heard"), o.getString("replace"), it) }
                }
                WordsDocument(fixes, root.optJSONArray("words").objects().map { Word(it.getString("word"), it.getLong("uses")) })
            } catch (e: JSONException) {
                throw WordsError("entry", e.message ?: "an entry is incomplete")
            }
        }

        private fun JSONArray?.objects(): List<JSONObject> =
            if (this == null) emptyList() else List(length()) { getJSONObject(it) }
    }
}

/** A stored words document this build refuses, with a short [code] for the log. */
class WordsError(val code: String, message: String) : Exception(message)
