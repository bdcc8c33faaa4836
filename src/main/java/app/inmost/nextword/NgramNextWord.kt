package app.inmost.nextword

import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.IOException
import kotlin.math.ln

/**
 * The baked conversational baseline: for a normalized previous word, the words that often follow,
 * strongest first.
 *
 * Loaded from an asset. A missing or unreadable asset makes [of] return null instead of throwing.
 */
class NgramNextWord private constructor(
  // context word -> "next" lists, strongest first
  private val table: Map<String, List<Pair<String, Int>>>,
) : NextWordModel {

  override val name: String = "ngram"

  /** Never null: a context with no entry is an empty prediction, which is a valid answer. */
  override fun predict(before: String, limit: Int): List<String> {
    val context = context(before) ?: return emptyList()
    return table[context].orEmpty().take(limit).map { it.first }
  }

  override fun knows(before: String, word: String): Boolean {
    val context = context(before) ?: return false
    // Only the candidate is lowercased; table words are compared exactly as stored.
    return table[context].orEmpty().any { it.first == word.lowercase() }
  }

  override fun score(before: String, word: String): Double {
    val context = context(before) ?: return 0.0
    val nexts = table[context] ?: return 0.0
    // A known context without this word scores -1.0, below the 0.0 for an unknown context; a
    // listed word scores ln(1 + count), e.g. count 7 gives about 2.08.
    val entry = nexts.firstOrNull { it.first == word.lowercase() } ?: return -1.0
    return ln(1.0 + entry.second)
  }

  /**
   * The word immediately before the end of [before], apostrophe-normalized and case-folded, and
   * expanded by [Chat] when it has an expansion for it.
   */
  private fun context(before: String): String? =
    Words.before(before, 1).lastOrNull()?.let(Chat::expand) ?: Words.before(before, 1).lastOrNull()

  companion object {
    const val ASSET = "next-word.tsv"

    const val KEEP = 4

    private const val TAG = "InmostNextWord"

    @Volatile private var loaded: NgramNextWord? = null

    /** The table already in memory, or null when nothing has been loaded yet. */
    fun ready(): NgramNextWord? = loaded

    /**
     * Load and cache the baseline, or null when the asset is absent or unreadable.
     *
     * Idempotent and lock-guarded, so the table is only loaded once.
     */
    fun of(context: Context): NgramNextWord? {
      // Lock-free fast path; @Volatile makes a load finished by another thread visible here.
      loaded?.let { return it }
      synchronized(this) {
        // Checked again under the lock, since another thread may have loaded while this one
        // waited.
        loaded?.let { return it }
        val start = SystemClock.uptimeMillis()
        // An unreadable asset is logged and yields null rather than an exception.
        val parsed = try {
          context.assets.open(ASSET).bufferedReader().use { parse(it.readLines()) }
        } catch (e: IOException) {
          Log.e(TAG, "next-word baseline missing or unreadable", e)
          // Nothing is cached on failure, so a later call tries the asset again.
          return null
        }
        Log.i(TAG, "baseline: ${parsed.table.size} contexts in ${SystemClock.uptimeMillis() - start}ms")
        loaded = parsed
        return parsed
      }
    }

    /**
     * Parse the baked table: a context word, then tab-separated `word:count` entries. Blank lines
     * and lines starting with `#` are skipped, as are entries without a valid count.
     */
    fun parse(lines: List<String>): NgramNextWord {
      val table = HashMap<String, List<Pair<String, Int>>>(lines.size * 2)
      for (line in lines) {
        if (line.isEmpty() || line.startsWith("#")) continue
        val fields = line.split('\t')
        if (fields.size < 2) continue
        val nexts = fields.drop(1).mapNotNull { field ->
          val colon = field.lastIndexOf(':')
          // Rejects an entry with no colon (-1) and one with an empty word (":3").
          if (colon <= 0) return@mapNotNull null
          val count = field.substring(colon + 1).toIntOrNull() ?: return@mapNotNull null
          field.substring(0, colon) to count
        }
        // A line with no valid entry adds no context; a repeated context line replaces the earlier
        // one.
        if (nexts.isNotEmpty()) table[fields[0]] = nexts
      }
      return NgramNextWord(table)
    }
  }
}
