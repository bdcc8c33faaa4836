package app.inmost.keyboard

/**
 * How dictated words reach the field.
 */
enum class ImeMode(val id: String, val label: String) {
    /** Type the words into the field. */
    DICTATION("dictation", "Type the words"),

    /** Hold the words until Insert is pressed. */
    PREVIEW("preview", "Wait for Insert");

    companion object {
        val DEFAULT = DICTATION
        /**
         * An unknown or null id falls back to DICTATION, so any stored value loads.
         */
        fun byId(id: String?): ImeMode = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
