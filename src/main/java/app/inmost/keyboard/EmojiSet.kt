/*
 * Reads the emoji asset once per process into one list per group, in file order, and answers
 * counts and pages through EmojiPaging. The first call to of parses under a lock and caches the
 * result, or an empty set if the read fails, for every later call.
 */
package app.inmost.keyboard

import android.content.Context
import android.util.Log
import java.io.IOException

/**
 * Emoji by group, read from the `emoji.txt` asset.
 *
 * `emoji.txt` is plain `group<TAB>sequence` lines in UTF-8; blank lines and
 * lines starting with `#` are skipped.
 */
class EmojiSet private constructor(private val groups: Map<EmojiGroup, List<String>>) {
    /**
     * A group with no lines gives an empty list, so it still counts as one page.
     */
    fun emoji(group: EmojiGroup): List<String> = groups[group].orEmpty()
    fun count(group: EmojiGroup): Int = emoji(group).size
    fun pages(group: EmojiGroup): Int = EmojiPaging.pages(count(group))
    fun page(group: EmojiGroup, index: Int): List<String> = EmojiPaging.page(emoji(group), index)
    val size: Int get() = groups.values.sumOf { it.size }

    companion object {
        const val ASSET = "emoji.txt"

        @Volatile private var loaded: EmojiSet? = null
        private val NONE = EmojiSet(emptyMap())

        /**
         * Loaded once per process; a missing or unreadable asset gives an
         * empty set.
         */
        fun of(context: Context): EmojiSet = loaded ?: synchronized(this) {
            // Checked again inside the lock so that two first callers parse only once.
            loaded ?: try {
                val t0 = System.nanoTime()
                val lines = context.assets.open(ASSET)
                    .bufferedReader(Charsets.UTF_8).use { it.lineSequence().toList() }
                parse(lines).also {
                    Log.i(
                        TAG,
                        "emoji: ${it.size} in ${EmojiGroup.entries.size} groups, " +
                            "read in ${(System.nanoTime() - t0) / 1_000_000} ms",
                    )
                }
            } catch (e: IOException) {
                Log.e(TAG, "emoji asset $ASSET is missing or unreadable", e)
                // The empty set is cached too, so a failed read is not retried.
                NONE
            }.also { loaded = it }
        }

        fun parse(lines: List<String>): EmojiSet {
            val out = LinkedHashMap<EmojiGroup, MutableList<String>>()
            for (line in lines) {
                if (line.isBlank() || line.startsWith("#")) continue
                val tab = line.indexOf('\t')
                // Skips lines with no tab, an empty group id or nothing after the tab, such as
                // "food<TAB>".
                if (tab <= 0 || tab == line.lastIndex) continue
                val group = EmojiGroup.entries.firstOrNull { it.id == line.substring(0, tab) }
                    ?: continue
                // The sequence is everything after the first tab, and unknown group ids were
                // skipped above.
                out.getOrPut(group) { ArrayList() }.add(line.substring(tab + 1))
            }
            return EmojiSet(out)
        }
    }
}
