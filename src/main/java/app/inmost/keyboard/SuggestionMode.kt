package app.inmost.keyboard

/** What the strip reads between words. */
enum class SuggestionMode(val id: String) {
    /** Guess what comes next. */
    NEXT_WORD("next"),

    /** Offer corrections for what was typed. */
    CORRECTIONS("corrections"),
    ;

    companion object {
        val DEFAULT = NEXT_WORD

        /**
         * A null or unrecognised id falls back to NEXT_WORD.
         */
        fun byId(id: String?) = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
