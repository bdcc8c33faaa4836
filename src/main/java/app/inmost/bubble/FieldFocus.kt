package app.inmost.bubble

/**
 * Whether the focused field can take dictation, as the accessibility service last saw it: true for
 * an editable field that is not a password, false for none, null while unknown. Only the fact is
 * kept, never the field's text.
 */
object FieldFocus {
    @Volatile
    var inField: Boolean? = null
        private set

    /** Called on the main thread when [inField] changes. */
    var onChanged: (() -> Unit)? = null

    fun publish(editable: Boolean?) {
        if (editable == inField) return
        inField = editable
        onChanged?.invoke()
    }
}
