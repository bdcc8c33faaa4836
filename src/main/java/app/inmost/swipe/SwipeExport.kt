package app.inmost.swipe

import java.io.File
import java.util.Locale

/**
 * Formats the learned shape store as JSONL lines.
 */
object SwipeExport {

    /** File export is disabled: nothing is written and no file is returned. */
    fun write(dir: File, store: SwipeStore): File? = null

    /** File export is disabled, so there is nothing to remove. */
    fun clear(dir: File) {}

    /**
     * Written into every line, header included, so each line can be read on its own.
     */
    private const val VERSION = 1

    /** Name of the export file. */
    const val FILE = "swipe-learned.jsonl"

    /**
     * points reads exactly 2 × 64 shorts. A shorter array throws, and anything past index 127 is
     * ignored.
     */
    private const val POINTS = 64
    /**
     * Quantized shorts are divided by this: 254 exports as 2.00000 and -127 as -1.00000.
     */
    private const val SCALE = 127f

    /**
     * The export as lines: a header with the store's shape, then one object per raw
     * gesture and one per learned word template.
     *
     * The header's `words` counts templates with at least 3 samples.
     */
    internal fun lines(
        gestures: List<SwipeStore.Gesture>,
        templates: List<SwipeStore.Template>,
    ): List<String> = buildList(gestures.size + templates.size + 1) {
        // The header always comes first, even when both lists are empty.
        add(
            "{\"v\":$VERSION,\"kind\":\"store\",\"swipes\":${gestures.size}," +
                "\"words\":${templates.count { it.count >= SwipeStore.TEMPLATE_FLOOR }},\"templates\":${templates.size}}",
        )
        for (g in gestures) {
            add(
                "{\"v\":$VERSION,\"kind\":\"gesture\",\"label\":${quoted(g.label)}," +
                    "\"decoded\":${quoted(g.decoded)},\"accepted\":${g.accepted}," +
                    "\"durationMs\":${g.durationMs},\"points\":${points(g.points)}}",
            )
        }
        for (t in templates) {
            add(
                "{\"v\":$VERSION,\"kind\":\"template\",\"word\":${quoted(t.word)}," +
                    "\"count\":${t.count},\"pitch\":${number(t.pitch)}," +
                    "\"points\":${points(t.points)}}",
            )
        }
    }

    private fun points(quantized: ShortArray): String = buildString {
        append('[')
        for (i in 0 until POINTS) {
            if (i > 0) append(',')
            append('[')
            append(number(quantized[2 * i] / SCALE))
            append(',')
            append(number(quantized[2 * i + 1] / SCALE))
            append(']')
        }
        append(']')
    }

    /** Five decimals, always with a dot as the decimal separator. */
    private fun number(value: Float): String = "%.5f".format(Locale.US, value)

    /** Minimal JSON string quoting. */
    private fun quoted(s: String): String = buildString {
        append('"')
        // Only these five characters are escaped; every other character is copied as is.
        for (c in s) when (c) {
            '\\' -> append("\\\\")
            '"' -> append("\\\"")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '\t' -> append("\\t")
            else -> append(c)
        }
        append('"')
    }
}
