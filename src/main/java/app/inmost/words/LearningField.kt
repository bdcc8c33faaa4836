package app.inmost.words

import android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
import app.inmost.record.SecretField

/** Which fields corrections may be learned from. */
object LearningField {
    /**
     * False for password fields and for fields that ask for no personalized learning.
     */
    fun allowed(inputType: Int, imeOptions: Int) =
        !SecretField.isPassword(inputType) && imeOptions and IME_FLAG_NO_PERSONALIZED_LEARNING == 0
}
