package app.inmost.record

import android.text.InputType

/** Recognises password fields from their input type. */
object SecretField {

    /** Whether [inputType] is a field that hides what is typed into it. */
    fun isPassword(inputType: Int): Boolean = when (inputType and InputType.TYPE_MASK_CLASS) {
        // Variation values overlap between classes, so the variation is read only after the class
        // is known.
        InputType.TYPE_CLASS_TEXT -> when (inputType and InputType.TYPE_MASK_VARIATION) {
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> true
            else -> false
        }
        // The number variations have no visible-password twin.
        InputType.TYPE_CLASS_NUMBER ->
            inputType and InputType.TYPE_MASK_VARIATION == InputType.TYPE_NUMBER_VARIATION_PASSWORD
        else -> false
    }
}
