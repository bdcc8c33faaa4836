/*
 * Resamples a swipe trace to evenly spaced points along its length, and turns swipe records and
 * drop notices into one-line JSON strings, parsing record lines back. encode writes its fields by
 * hand in a fixed order, passing every string through quoted, and decode reads the same field
 * names with org.json. Callers such as the diary run withoutText before encode, so a secret record
 * loses its text. Drop lines carry a "kind":"drop" marker that isDrop finds by substring search
 * rather than by parsing.
 */
package app.inmost.swipe

import org.json.JSONObject
import kotlin.math.hypot
import kotlin.math.min

/**
 * Versioned JSON encoding of swipe records.
 */
object SwipeCapture {
    const val VERSION = 2

    /** Default number of evenly spaced points a trace is resampled to. */
    const val MAX_POINTS = 64

    /**
     * Builds the cumulative arc length of the trace, then places each output at an equal fraction
     * of the total length and interpolates linearly within the segment that holds it. For example,
     * samples at x 0, 3 and 6 with limit 2 give lengths [0, 3, 6]: target 0 yields (0,0), and
     * target 6 moves source to 2 with amount (6-3)/3 = 1, yielding (6,0).
     */
    fun points(
        gesture: SwipeGesture,
        limit: Int = MAX_POINTS,
    ): List<Pair<Float, Float>> {
        val n = gesture.points
        if (n == 0) return emptyList()
        val outputs = min(limit, n)
        // A single sample, or a limit of one, returns only the first point.
        if (n == 1 || outputs == 1) return listOf(gesture.x(0) to gesture.y(0))
        val distance = FloatArray(n)
        for (index in 1 until n) {
            distance[index] =
                distance[index - 1] +
                hypot(
                    gesture.x(index) - gesture.x(index - 1),
                    gesture.y(index) - gesture.y(index - 1),
                )
        }
        val total = distance[n - 1]
        // A trace that never moves has zero length, so there is nothing to divide by and the first
        // point stands for it.
        if (total <= 0f) return listOf(gesture.x(0) to gesture.y(0))
        return buildList(outputs) {
            // source is kept across outputs because targets only rise, so the whole scan takes one
            // pass over the samples.
            var source = 1
            for (output in 0 until outputs) {
                val target = total * output / (outputs - 1)
                // Capping source at n-1 keeps the last target, equal to total, on the final
                // segment even when float rounding leaves distance[n-1] slightly below it.
                while (source < n - 1 && distance[source] < target) source += 1
                val left = source - 1
                val span = distance[source] - distance[left]
                // span is zero where two consecutive samples coincide, and the clamp absorbs
                // rounding that would push amount outside the segment.
                val amount = if (span <= 0f) 0f else ((target - distance[left]) / span).coerceIn(0f, 1f)
                add(
                    (gesture.x(left) + amount * (gesture.x(source) - gesture.x(left))) to
                            (gesture.y(left) + amount * (gesture.y(source) - gesture.y(left))),
                )
            }
        }
    }

    /** Blanks the path, candidates, typed text and context of a secret record. */
    fun withoutText(record: SwipeRecord): SwipeRecord =
        if (!record.secret) record else record.copy(path = "", candidates = emptyList(), typed = "", context = "")

    /**
     * The closing brace is always the last character, which lets SwipeDiary drop it and append its
     * own fields to the same object.
     */
    fun encode(record: SwipeRecord): String = buildString {
        append("{\"v\":").append(VERSION)
        append(",\"t\":").append(record.epochMs)
        append(",\"prompt\":").append(quoted(record.prompt))
        append(",\"path\":").append(quoted(record.path))
        append(",\"points\":[")
        record.points.forEachIndexed { i, (x, y) ->
            if (i > 0) append(',')
            append('[').append(x).append(',').append(y).append(']')
        }
        append("],\"durationMs\":").append(record.durationMs)
        append(",\"area\":{\"w\":").append(record.areaWidth).append(",\"h\":").append(record.areaHeight).append("}")
        append(",\"keys\":[")
        record.keys.forEachIndexed { i, key ->
            if (i > 0) append(',')
            append("{\"l\":").append(quoted(key.label.toString()))
            append(",\"cx\":").append(key.centerX)
            append(",\"cy\":").append(key.centerY)
            append(",\"w\":").append(key.width)
            append(",\"h\":").append(key.height)
            append('}')
        }
        append("],\"candidates\":[")
        record.candidates.forEachIndexed { i, candidate ->
            if (i > 0) append(',')
            append("{\"w\":").append(quoted(candidate.word)).append(",\"cost\":").append(candidate.cost)
            append('}')
        }
        append("],\"typed\":").append(quoted(record.typed))
        append(",\"field\":").append(quoted(record.field))
        append(",\"context\":").append(quoted(record.context))
        append(",\"sentence\":").append(record.sentence)
        append(",\"position\":").append(record.position)
        append('}')
    }

    /**
     * Encodes a drop line: the prompt, the reason it was dropped and its place.
     */
    fun drop(prompt: String, reason: String, sentence: Int, position: Int, at: Long = System.currentTimeMillis()): String =
        buildString {
            append("{\"v\":").append(VERSION)
            append(",\"kind\":\"drop\",\"t\":").append(at)
            append(",\"prompt\":").append(quoted(prompt))
            append(",\"reason\":").append(quoted(reason))
            append(",\"sentence\":").append(sentence)
            append(",\"position\":").append(position)
            append('}')
        }

    /**
     * Because quoted escapes every double quote, a prompt or reason containing this text is
     * written as \"kind\":\"drop\" and does not match, so the marker itself is the only match.
     */
    fun isDrop(line: String): Boolean = line.contains("\"kind\":\"drop\"")

    /**
     * Parses a line written by [encode]. The version field is not checked.
     */
    fun decode(line: String): SwipeRecord {
        val root = JSONObject(line)
        // This local helper shadows the object's points function and expects each entry to be an
        // [x, y] array.
        fun points(name: String): List<Pair<Float, Float>> {
            val array = root.getJSONArray(name)
            return buildList(array.length()) {
                for (i in 0 until array.length()) {
                    val point = array.getJSONArray(i)
                    add(point.getDouble(0).toFloat() to point.getDouble(1).toFloat())
                }
            }
        }
        val keys = root.getJSONArray("keys").let { array ->
            buildList(array.length()) {
                for (i in 0 until array.length()) {
                    val key = array.getJSONObject(i)
                    // single() throws unless the label is exactly one character, matching how
                    // encode writes a Char label.
                    add(
                        SwipeKey(
                            key.getString("l").single(),
                            key.getDouble("cx").toFloat(),
                            key.getDouble("cy").toFloat(),
                            key.getDouble("w").toFloat(),
                            key.getDouble("h").toFloat(),
                        ),
                    )
                }
            }
        }
        val candidates = root.getJSONArray("candidates").let { array ->
            buildList(array.length()) {
                for (i in 0 until array.length()) {
                    val candidate = array.getJSONObject(i)
                    add(Swipe.Candidate(candidate.getString("w"), candidate.getDouble("cost")))
                }
            }
        }
        val area = root.getJSONObject("area")
        return SwipeRecord(
            epochMs = root.getLong("t"),
            prompt = root.getString("prompt"),
            path = root.getString("path"),
            points = points("points"),
            durationMs = root.getInt("durationMs"),
            areaWidth = area.getDouble("w").toFloat(),
            areaHeight = area.getDouble("h").toFloat(),
            keys = keys,
            candidates = candidates,
            typed = root.getString("typed"),
            field = root.getString("field"),
            context = root.optString("context", ""),
            sentence = root.optInt("sentence", -1),
            position = root.optInt("position", -1),
        )
    }

    /**
     * Escapes backslash, double quote, newline, carriage return and tab; every other character,
     * including non-ASCII text, is copied unchanged between the surrounding quotes.
     */
    internal fun quoted(text: String): String = buildString(text.length + 2) {
        append('"')
        for (character in text) {
            when (character) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(character)
            }
        }
        append('"')
    }
}
