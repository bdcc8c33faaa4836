package app.inmost.words

import org.json.JSONObject

/**
 * One shared page of fixes (the `inmost.words.page` block). The phone reads such a page for a human
 * before adopting it - it is plain data, never a program the phone runs.
 */
class WordsPage internal constructor(val rows: List<RuleRow>) {
    companion object {
        /** The format tag a words page carries. */
        const val FORMAT = "inmost.words.page"

        /**
         * Parse a shared page. A page with another format is an error; rows that are not objects or
         * have no id are skipped.
         */
        fun parse(text: String): WordsPage {
            // Text that is not a JSON object throws JSONException here.
            val raw = JSONObject(text)
            val format = raw.optString("format", "")
            // A missing format reads as "" and fails the same way, with IllegalArgumentException.
            require(format == FORMAT) { "not a words page: \"$format\"" }
            // A page without a rows array is an empty page, not an error.
            val items = raw.optJSONArray("rows") ?: return WordsPage(emptyList())
            val rows = buildList {
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    // A row the phone cannot name cannot be shown.
                    val id = item.optString("id", "")
                    if (id.isEmpty()) continue
                    add(
                        RuleRow(
                            id = id,
                            title = item.optString("title", ""),
                            sentence = item.optString("sentence", ""),
                            input = item.optString("input", "").ifEmpty { null },
                            example = item.optString("example", "").ifEmpty { null },
                        )
                    )
                }
            }
            return WordsPage(rows)
        }
    }
}
