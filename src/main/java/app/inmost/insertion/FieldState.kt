package app.inmost.insertion

/**
 * What the target field reports about itself -- the IME's inspection
 * collapsed into plain data, so the decision over it is a pure function and
 * testable without an [android.view.inputmethod.InputConnection].
 */
data class FieldState(
    val editable: Boolean,
    val password: Boolean,
    val text: String,
    val selectionStart: Int,
    val selectionEnd: Int,
    val hint: String? = null,
)
