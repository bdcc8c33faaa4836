package app.inmost.rewrite

import kotlin.math.max

/** Past the deadline the transcript is typed raw; a late rewrite is never spliced in. */
object RewriteBudget {

    const val note =
        "Past the deadline the transcript is typed as it was heard, and a late answer is dropped."

    /** The choices on offer. */
    val presets = listOf(1_500, 4_000, 10_000)

    /**
     * With this preset and 100 words, waitMs gives 4_000 + 450 = 4_450 ms.
     */
    const val DEFAULT = 4_000

    /** Extra wait per word of transcript. */
    const val costPerWordMs = 4.5

    /** How long to wait, for a given preset and a transcript of a given length. */
    fun waitMs(presetMs: Int, words: Int): Long =
        presetMs.toLong() + (max(0, words) * costPerWordMs).toLong()

    /**
     * 4_000 gives "4 s" and 1_500 gives "1.5 s". format uses the default locale, so the separator
     * may be a comma.
     */
    fun label(presetMs: Int): String =
        if (presetMs % 1_000 == 0) "${presetMs / 1_000} s" else "%.1f s".format(presetMs / 1_000f)

    /**
     * Any value not among the presets falls back to DEFAULT.
     */
    fun stored(presetMs: Int): Int = presetMs.takeIf { it in presets } ?: DEFAULT
}
