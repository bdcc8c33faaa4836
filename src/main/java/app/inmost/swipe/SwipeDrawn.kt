package app.inmost.swipe

import kotlin.ranges.coerceAtLeast

/**
 * Drawn shape fit: how far the drawn path strays from each candidate word's own key
 * centres.
 *
 * Every quantity here is decided from the gesture and the static layout only. Nothing
 * is weighted by how common a word is; the layer only asks how far the drawn path
 * strays from each word's keys.
 */
internal object SwipeDrawn {

    /** Radius, in key-pitch units, of the drawn band: one key width. */
    const val DRAWN_BAND = 1.0

    /**
     * Default drawn distance above which a candidate counts as not drawn. Kept finite
     * so the value stays a number.
     */
    const val MISSED = 1.0

    /** One key diagonal, in key-pitch units: the slack allowed before a key counts as missed. */
    val NEAR = Math.sqrt(2.0)

    /** The gesture's points, scaled to key-pitch units of [layout]. */
    internal fun stroke(trail: SwipeTrail.Trail, layout: SwipeTrail.Layout): FloatArray {
        // Two floats per point, interleaved as x then y, so point i sits at 2i and 2i + 1.
        val out = FloatArray(trail.size * 2)
        for (i in 0 until trail.size) {
            out[2 * i] = trail.x(i) / layout.rx
            out[2 * i + 1] = trail.y(i) / layout.ry
        }
        return out
    }

    /**
     * How far [word]'s keys stray from the drawn [stroke], less one key diagonal and
     * never below zero. A word the layout cannot spell is [Double.POSITIVE_INFINITY] —
     * no drawn support.
     */
    internal fun drawn(word: String, stroke: FloatArray, layout: SwipeTrail.Layout): Double {
        // An infinite distance exceeds any finite missed limit, so an unspellable word never keeps
        // a shortlist alive in floor.
        val centres = layout.keysOf(word) ?: return Double.POSITIVE_INFINITY
        var far = 0.0
        for (k in centres) {
            // Key centres are scaled by the same rx and ry as the stroke, so the distance comes
            // out in key-pitch units.
            val distance = Swipe.distanceToLine(stroke, k.cx / layout.rx, k.cy / layout.ry, NEAR)
            if (distance > far) far = distance
        }
        // Example: if the farthest key is 2.0 pitches off, the result is 2.0 - 1.414 ≈ 0.586. Any
        // word whose keys all lie within one diagonal scores 0.
        return (far - NEAR).coerceAtLeast(0.0)
    }

    /**
     * A shortlist with nothing a drawn shape supports is no shortlist at all: when every
     * candidate's `drawn` exceeds [missed], the result is empty.
     */
    internal fun floor(candidates: List<Swipe.Candidate>, missed: Double = MISSED):
        List<Swipe.Candidate> =
        if (candidates.isNotEmpty() && candidates.all { it.drawn > missed }) emptyList()
        else candidates

    internal fun of(
        candidates: List<Swipe.Candidate>,
        trail: SwipeTrail.Trail,
        layout: SwipeTrail.Layout,
        missed: Double = MISSED,
    ): List<Swipe.Candidate> {
        // Nothing to score, so the stroke is never built.
        if (candidates.isEmpty()) return candidates
        val stroke = stroke(trail, layout)
        // Every candidate gets a fresh drawn value first, so floor never sees a stale one.
        return floor(
            candidates.map { it.copy(drawn = drawn(it.word, stroke, layout)) },
            missed,
        )
    }
}
