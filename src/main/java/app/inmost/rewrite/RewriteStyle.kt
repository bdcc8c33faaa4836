package app.inmost.rewrite

/**
 * The editing a user can ask for, read from `assets/rewrite-styles.json`.
 */
data class RewriteStyle(
    val id: String,
    val label: String,
    /**
     * A sample of what this editing does, or null when the style has none.
     */
    val example: String?,
    val instruction: String,
    /**
     * A second, quieter line about something particular to this style.
     */
    val guardNote: String,
    /** How far this edit is allowed to move the words, which decides how hard the guard looks back. */
    val guard: Guard,
    val isDefault: Boolean,
) {
    /**
     * Constant names are matched exactly, case included, against the asset's guard strings, so
     * renaming one makes the asset fail to load.
     */
    enum class Guard {
        /** Keeps every word the transcriber heard. */
        sameWords,
        /** May hand back a shorter sentence, never a longer one. */
        fewerWords,
        /** Free to put the sentence in other words. */
        reword,
    }
}
