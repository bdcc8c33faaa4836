package app.inmost.dictation

/**
 * How long the pipeline spent on each stage of one take.
 *
 * @param at     when the take started, as a [System.currentTimeMillis]
 *               wall-clock stamp.
 * @param stages millis each stage took, holding only the stages that were
 *               marked: a stage that never ran is absent rather than zero.
 */
data class TakeTiming(val at: Long, val stages: Map<Stage, Long>) {

    /**
     * Null means the stage never ran, which is not the same as zero millis.
     */
    fun millis(stage: Stage): Long? = stages[stage]

    /**
     * A stage of the pipeline, with a display [title] and the [key] it is
     * stored under.
     */
    enum class Stage(val title: String, val key: String) {
        MIC("Mic", "mic"),
        DECODE("Decode", "decode"),
        REWRITE("Rewrite", "rewrite"),
        INSERT("Insert", "insert");

        companion object {
            /** The stage a [key] names, or null for an unknown key. */
            fun of(key: String) = entries.firstOrNull { it.key == key }
        }
    }
}
