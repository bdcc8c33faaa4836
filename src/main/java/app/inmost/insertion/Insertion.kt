/*
 * Turns a field's reported state and recognized text into a plan: either copy to the clipboard
 * with a reason, or replace the whole field with the text spliced over the current selection. The
 * checks run in order, so an explicit copy request outranks the password and read-only reasons.
 */
package app.inmost.insertion

object Insertion {
    fun plan(field: FieldState, text: String, copyInstead: Boolean = false): InsertPlan {
        // Copy when asked to, and for fields that must not or cannot take typing.
        if (copyInstead) return InsertPlan.Copy(CopyReason.CHOSEN)
        if (field.password) return InsertPlan.Copy(CopyReason.PASSWORD)
        if (!field.editable) return InsertPlan.Copy(CopyReason.READ_ONLY)

        // A field showing only its hint may report the hint as its text;
        // never splice a hint into a transcript.
        val current = if (field.hint != null && field.text == field.hint) "" else field.text
        // A negative start means no readable position: insert at the end.
        // A negative end collapses the selection onto the start.
        val start = if (field.selectionStart < 0) current.length
        else field.selectionStart.coerceAtMost(current.length)
        val end = if (field.selectionEnd < 0) start else field.selectionEnd.coerceIn(start, current.length)
        // Example: for the text "hello" with selection 1..3, inserting "X" gives "hXlo" with the
        // caret at 2.
        val spliced = current.substring(0, start) + text + current.substring(end)
        return InsertPlan.Replace(spliced, start + text.length)
    }
}
