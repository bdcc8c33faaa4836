package app.inmost.engines

import java.util.Locale

/**
 * What the model picker prints for a row: the numbers, their text, and the
 * phrases a screen reader speaks for them.
 */
internal object ModelTable {
    /** One of the three numbers a row can show. */
    enum class Measure(val title: String) {
        ACCURACY("Accuracy"),
        SPEED("Speed"),
        SIZE("Size");

        /** Size is the only number where less is better. */
        val lowerIsBetter: Boolean get() = this == SIZE
    }

    /** The picker's sort choices, one per measure. */
    enum class Order(val title: String, val measure: Measure) {
        ACCURACY("Accuracy", Measure.ACCURACY),
        SPEED("Speed", Measure.SPEED),
        SIZE("Size", Measure.SIZE),
    }

    /** What stands in a cell with no number. */
    const val DASH = "—"

    /**
     * Order a list by a measure.
     *
     *  - [Order.ACCURACY] keeps the list as it was given.
     *  - For the other measures, rows without a number sink to the foot,
     *    the rest go best first, and ties go by name.
     */
    fun ordered(models: List<VoiceModel>, order: Order): List<VoiceModel> {
        if (order == Order.ACCURACY) return models
        // false sorts before true, so reversing puts rows with a number ahead of rows without one.
        val rated = compareBy<VoiceModel> { value(it, order.measure) != null }.reversed()
        val scored = rated.thenBy {
            // Unrated rows already sit together at the foot, so the 0.0 only fills the key and
            // never decides their order.
            val n = value(it, order.measure) ?: return@thenBy 0.0
            // Negating makes the ascending sort put the highest value first; sizes stay as they
            // are so the smallest comes first.
            if (order.measure.lowerIsBetter) n else -n
        }
        // Locale.US keeps the name tie-break the same on every device locale.
        return models.sortedWith(scored.thenBy { it.name.lowercase(Locale.US) })
    }

    /**
     * The value behind a row. A size of zero or less counts as not measured.
     */
    fun value(model: VoiceModel, measure: Measure): Double? = when (measure) {
        Measure.ACCURACY -> Metrics.accuracy(model.wordErrorRate)
        Measure.SPEED -> model.speedX
        Measure.SIZE -> model.bytes.takeIf { it > 0 }?.toDouble()
    }

    /** The number a row prints, e.g. "4.6%" or "32.5×". */
    fun text(model: VoiceModel, measure: Measure): String = when (measure) {
        Measure.ACCURACY ->
            value(model, measure)?.let { "%.1f%%".format(Locale.US, it) } ?: DASH

        Measure.SPEED ->
            value(model, measure)?.let { "%.1f×".format(Locale.US, it) } ?: DASH

        Measure.SIZE ->
            value(model, measure)?.let { Models.sizeLabel(model.bytes) } ?: DASH
    }

    /** The same number as a phrase for a screen reader. */
    fun words(model: VoiceModel, measure: Measure): String = when (measure) {
        Measure.ACCURACY ->
            value(model, measure)?.let { "%.1f%% of words right".format(Locale.US, it) } ?: "not measured"

        Measure.SPEED ->
            value(model, measure)?.let { x ->
                if (x >= 1) "%.1f times faster than real time".format(Locale.US, x)
                else "%.1f times slower than real time".format(Locale.US, 1 / x)
            } ?: "not measured"

        Measure.SIZE ->
            value(model, measure)?.let { "${Models.sizeLabel(model.bytes)} of storage" } ?: "no copy on this phone"
    }

    /**
     * The comparison bar's fill, 0.0..1.0, or null when the row gets no bar.
     * The fill is scaled between the lowest and highest value [among] the rows shown.
     */
    fun bar(model: VoiceModel, measure: Measure, among: List<VoiceModel>): Double? {
        val value = value(model, measure) ?: return null
        val values = among.mapNotNull { value(it, measure) }
        if (values.size < 2) return null
        val low = values.min()
        val high = values.max()
        // All values equal: the span is zero, and dividing by it would fail.
        if (high <= low) return null
        // E.g. values 2, 5 and 8: a row at 5 fills (5 − 2) / 6 = 0.5.
        return (value - low) / (high - low)
    }

    /** Everything a row shows, in one phrase, including how its bar compares. */
    fun label(model: VoiceModel, measure: Measure, among: List<VoiceModel>): String {
        val line = "${model.name}: ${words(model, measure)}"
        val mine = bar(model, measure, among)
            ?: return "$line. No bar: nothing to compare it with."
        // This list includes the row itself, so the longest bar has others.size − 1 shorter ones.
        val others = among
            .mapNotNull { bar(it, measure, among) }
        // The tolerance lets bars that differ only by rounding count as equal length.
        val shorter = others.count { it < mine - 1e-4 }
        val standing = when {
            shorter == 0 -> "the shortest bar of the ${others.size} models shown"
            shorter == others.size - 1 -> "the longest bar of the ${others.size} models shown"
            else -> "longer than $shorter of the ${others.size} models shown"
        }
        return "$line, $standing."
    }
}
