/*
 * Tracks one warm-up: the current passage and word position in a WarmupPack, plus counters of
 * words done, first-try hits, misses and elapsed time. swipe compares typed text with the current
 * target word and updates the counters. On a correct word, advance moves to the next word; when a
 * passage runs out, it records that passage in used and asks nextPassage for another. snapshot
 * writes the state as versioned JSON, and restore rebuilds it for the same pack's flavour,
 * clamping the passage and word indices.
 */
package app.inmost.warmup

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A warm-up in progress: the deal of passages plus everything earned on it.
 *
 * Its state is the position within the deal plus counters, which [snapshot] writes as JSON and
 * [restore] reads back.
 */
class WarmupSession private constructor(
    val pack: WarmupPack,
    val startedAt: Long,
    private val coveredLetters: MutableSet<Char>,
    private val used: MutableList<Int>,
    private var passage: Int,
    private var word: Int,
    private var doneWords: Int,
    private var firstTryWords: Int,
    private var missCount: Int,
    private var elapsed: Long,
    private var triedOnce: Boolean,
) {
    val total: Int get() = Warmup.WORDS
    val done: Int get() = doneWords
    val rightFirstTry: Int get() = firstTryWords
    val wrong: Int get() = missCount
    val elapsedMs: Long get() = elapsed
    /**
     * Returns a copy, so callers cannot change the session's letter set.
     */
    val covered: Set<Char> get() = coveredLetters.toSet()
    /**
     * Also true when target is null, meaning the word index is past the end of the current
     * passage's word list.
     */
    val finished: Boolean get() = doneWords >= total || target == null

    val title: String get() = pack.title
    val text: String get() = pack.passages[passage].text
    val target: String? get() = pack.passages[passage].words.getOrNull(word)
    val targetAt: Int get() = word

    /**
     * Ratio of first-try words to completed words, for example 3 of 4 gives 0.75. With no words
     * done it returns 0 rather than dividing by zero.
     */
    val share: Float get() = if (doneWords == 0) 0f else firstTryWords.toFloat() / doneWords

    fun swipe(typed: String): Warmup.Result {
        // A finished session, or one with no target word, ignores input. Whitespace-only input is
        // ignored as well.
        val aim = if (finished) null else target ?: return Warmup.Result.IGNORED
        aim ?: return Warmup.Result.IGNORED
        val given = typed.trim()
        if (given.isEmpty()) return Warmup.Result.IGNORED

        // The match ignores case. A miss sets triedOnce, so a later correct answer on this word
        // counts as RIGHT_LATER.
        if (!given.equals(aim, ignoreCase = true)) {
            missCount += 1
            triedOnce = true
            return Warmup.Result.WRONG
        }

        val first = !triedOnce
        if (first) {
            firstTryWords += 1
            // Only first-try words add their lowercased characters to the covered set.
            coveredLetters += aim.lowercase().toList()
        }
        doneWords += 1
        // Cleared before advancing so the next word starts without a miss.
        triedOnce = false
        advance()
        return if (first) Warmup.Result.RIGHT_FIRST else Warmup.Result.RIGHT_LATER
    }

    fun tick(ms: Long) {
        // Zero or negative durations are dropped.
        if (ms > 0) elapsed += ms
    }

    private fun advance() {
        word += 1
        if (word >= pack.passages[passage].words.size) {
            // The finished passage goes into used before nextPassage is called, together with the
            // updated covered letters.
            used += passage
            passage = nextPassage(pack, coveredLetters, used)
            word = 0
        }
    }

    /**
     * Version 1 here must match the check in restore. Covered letters are written sorted as one
     * string.
     */
    fun snapshot(): String = JSONObject()
        .put("v", 1)
        .put("flavour", pack.flavour)
        .put("startedAt", startedAt)
        .put("elapsedMs", elapsed)
        .put("passage", passage)
        .put("word", word)
        .put("done", doneWords)
        .put("firstTry", firstTryWords)
        .put("misses", missCount)
        .put("tried", triedOnce)
        .put("covered", coveredLetters.sorted().joinToString(""))
        .put("used", JSONArray().apply { used.forEach { put(it) } })
        .toString()

    companion object {
        fun begin(pack: WarmupPack, startedAt: Long): WarmupSession {
            val used = mutableListOf<Int>()
            // The first passage is chosen with no covered letters and nothing used.
            val passage = nextPassage(pack, emptySet(), used)
            return WarmupSession(
                pack = pack,
                startedAt = startedAt,
                coveredLetters = mutableSetOf(),
                used = used,
                passage = passage,
                word = 0,
                doneWords = 0,
                firstTryWords = 0,
                missCount = 0,
                elapsed = 0,
                triedOnce = false,
            )
        }

        /** Null when the snapshot is corrupt, of another version, belongs to another flavour, or
         *  was already finished. */
        fun restore(json: String?, pack: WarmupPack): WarmupSession? {
            if (json.isNullOrBlank()) return null
            return try {
                val o = JSONObject(json)
                if (o.getInt("v") != 1) return null
                if (o.getString("flavour") != pack.flavour) return null
                // An out-of-range passage index is clamped into the pack, and the word index is
                // clamped into that passage.
                val at = o.getInt("passage").coerceIn(0, pack.passages.lastIndex)
                val usedJson = o.getJSONArray("used")
                val session = WarmupSession(
                    pack = pack,
                    startedAt = o.getLong("startedAt"),
                    coveredLetters = o.getString("covered").toCharArray().toMutableSet(),
                    used = MutableList(usedJson.length()) { usedJson.getInt(it) },
                    passage = at,
                    word = o.getInt("word").coerceIn(0, pack.passages[at].words.lastIndex),
                    doneWords = o.getInt("done"),
                    firstTryWords = o.getInt("firstTry"),
                    missCount = o.getInt("misses"),
                    elapsed = o.getLong("elapsedMs"),
                    triedOnce = o.getBoolean("tried"),
                )
                // A snapshot taken at or after the end is not resumed.
                if (session.finished) null else session
            } catch (e: JSONException) {
                // A missing key or malformed JSON raises JSONException, which yields null.
                null
            }
        }
    }
}
