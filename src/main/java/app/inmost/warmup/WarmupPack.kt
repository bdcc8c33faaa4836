/*
 * Loads a practice pack from JSON. of reads the asset file named by asset and hands its text to
 * parse, which builds the pack with its passages in file order. letters lowercases every word of
 * every passage and collects all their characters into one set.
 */
package app.inmost.warmup

import android.content.Context
import org.json.JSONObject

data class WarmupPack(
    val flavour: String,
    val title: String,
    val passages: List<WarmupPassage>,
) {
    /** Every letter used by this pack's words. */
    fun letters(): Set<Char> = passages.flatMap { it.words }.flatMap { it.lowercase().toList() }.toSet()

    companion object {
        // For the flavour story this gives warmup/story.json.
        fun asset(flavour: String): String = "warmup/$flavour.json"

        /** The pack of [flavour] from the app's assets. */
        fun of(context: Context, flavour: String): WarmupPack =
            parse(context.assets.open(asset(flavour)).bufferedReader().use { it.readText() })

        // Any missing flavour, title, passages, text or words key makes org.json throw a
        // JSONException, so one bad passage fails the whole pack.
        fun parse(json: String): WarmupPack {
            val root = JSONObject(json)
            val passages = root.getJSONArray("passages")
            return WarmupPack(
                flavour = root.getString("flavour"),
                title = root.getString("title"),
                passages =
                    List(passages.length()) { i ->
                        val p = passages.getJSONObject(i)
                        val words = p.getJSONArray("words")
                        WarmupPassage(
                            text = p.getString("text"),
                            words = List(words.length()) { j -> words.getString(j) },
                        )
                    },
            )
        }
    }
}
