package app.inmost.swipe

import kotlin.math.acos
import kotlin.math.hypot
import kotlin.math.max

/**
 * Reads the letters at the turns of a drawing, finds a word they start with, and places it among
 * the offered candidates.
 */
object SwipeSpelled {

    /** The shortest spelled word. */
    const val FLOOR = 2

    /** The longest spelled word. */
    const val CEILING = 4

    /** How many letters shorter than the drawn letters an offered alternative may be. */
    const val SHORT_BY = 2

    /** The shortest alternative worth offering for a drawing of [turns] letters. */
    fun shortest(turns: Int): Int = max(1, turns - SHORT_BY)

    /** Turns below this many degrees are the drawing passing through a key, not a letter. */
    const val TURN_DEGREES = 45f

    /** Points on each side used to measure a turn. */
    const val SPAN = 2

    /**
     * Kept in radians because turn() returns the acos result in radians.
     */
    private val TURN = Math.toRadians(TURN_DEGREES.toDouble()).toFloat()

    /**
     * The longest dictionary word, shorter than the drawn letters and at most [CEILING] long, that the
     * drawn letters start with; null when there is none or the drawn letters are a short word themselves.
     */
    fun of(trail: SwipeTrail.Trail?, layout: SwipeTrail.Layout?, dictionary: Swipe.Dictionary?): String? {
        dictionary ?: return null
        val letters = letters(trail, layout)
        if (letters.size <= FLOOR) return null
        // Drawn letters that already form a word of at most CEILING letters get no shorter
        // alternative.
        if (letters.size <= CEILING && dictionary.isWord(String(CharArray(letters.size) { letters[it] }))) return null
        // Starts below the drawn count so the word is always shorter, then tries longest first.
        // With 6 letters it tries 4, 3, then 2.
        for (length in minOf(CEILING, letters.size - 1) downTo FLOOR) {
            val word = String(CharArray(length) { letters[it] })
            if (dictionary.isWord(word)) return word
        }
        return null
    }

    /** The nearest key at each turn of the drawing, passed through [Swipe.keys]. */
    fun letters(trail: SwipeTrail.Trail?, layout: SwipeTrail.Layout?): List<Char> {
        trail ?: return emptyList()
        layout ?: return emptyList()
        return Swipe.keys(turns(trail).map { layout.nearest(trail.x(it), trail.y(it))?.letter?.toString().orEmpty() })
    }

    /** Indexes of the first point, the sharpest point of each run of sharp turns, and the last point. */
    private fun turns(trail: SwipeTrail.Trail): List<Int> {
        val last = trail.size
        // With two points or fewer, no turn can be measured, so every point is kept.
        if (last <= 2) return (0 until last).toList()
        val kept = ArrayList<Int>(8)
        kept += 0
        var kink = -1
        var turned = 0f
        for (at in 1 until last - 1) {
            val angle = turn(trail, at)
            when {
                // A gentle point ends the current run of sharp turns, and only its sharpest point
                // is kept.
                angle < TURN -> {
                    if (kink >= 0) {
                        kept += kink
                        kink = -1
                        turned = 0f
                    }
                }
                angle > turned -> {
                    kink = at
                    turned = angle
                }
            }
        }
        // Keeps a run that lasts up to the second-last point.
        if (kink >= 0) kept += kink
        kept += last - 1
        return kept
    }

    private fun turn(trail: SwipeTrail.Trail, at: Int): Float {
        // The span shrinks near the ends. At point 1 only one neighbour on each side is used.
        val reach = minOf(SPAN, minOf(at, trail.size - 1 - at))
        if (reach < 1) return 0f
        val inX = trail.x(at) - trail.x(at - reach)
        val inY = trail.y(at) - trail.y(at - reach)
        val outX = trail.x(at + reach) - trail.x(at)
        val outY = trail.y(at + reach) - trail.y(at)
        val inLength = hypot(inX, inY)
        val outLength = hypot(outX, outY)
        // Repeated points give a zero-length segment, which counts as no turn.
        if (inLength < 1e-6f || outLength < 1e-6f) return 0f
        // Clamped because rounding can push the cosine past ±1, which would make acos NaN.
        return acos(((inX * outX + inY * outY) / (inLength * outLength)).coerceIn(-1f, 1f))
    }

    /**
     * The first candidate and the later ones at least [shortest] long, up to [limit]; a word spelled
     * by the drawing takes the last place when it is not shown yet.
     */
    fun offered(
        ranked: List<Swipe.Candidate>,
        trail: SwipeTrail.Trail?,
        layout: SwipeTrail.Layout?,
        dictionary: Swipe.Dictionary?,
        limit: Int,
    ): List<Swipe.Candidate> {
        if (ranked.isEmpty()) return ranked
        // Five drawn letters make 3 the shortest length offered.
        val shortest = shortest(letters(trail, layout).size)
        // The first candidate stays whatever its length.
        val shown = (listOf(ranked.first()) + ranked.drop(1).filter { it.word.length >= shortest }).take(limit)
        // A single shown candidate leaves no place to give up.
        if (shown.size < 2) return shown
        val spelled = of(trail, layout, dictionary) ?: return shown
        if (spelled.length < shortest) return shown
        if (shown.any { it.word == spelled }) return shown
        // Reuses the ranked candidate when it was filtered out or cut by limit, otherwise scores
        // it POSITIVE_INFINITY.
        val housed = ranked.firstOrNull { it.word == spelled } ?: Swipe.Candidate(spelled, Double.POSITIVE_INFINITY)
        // Replaces the last shown entry, so the list keeps its size.
        return shown.dropLast(1) + housed
    }
}
