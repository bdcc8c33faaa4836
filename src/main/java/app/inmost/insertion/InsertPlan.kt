package app.inmost.insertion

/**
 * What [Insertion.plan] decides to do with recognized text.
 */
sealed interface InsertPlan {
    /** Put this text on the clipboard instead, and say why -- see [CopyReason]. */
    data class Copy(val reason: CopyReason) : InsertPlan

    /** Replace the whole field with [text], leaving the cursor [caret] characters in. */
    data class Replace(val text: String, val caret: Int) : InsertPlan
}
