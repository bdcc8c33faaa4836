package app.inmost.billing

/** The buyer's answer to the Play sheet: what happens next turns on which of these it was. */
sealed interface Answer {
    /** What was bought. */
    data class Made(val products: List<String>) : Answer
    /** The buyer closed the sheet. */
    data object Canceled : Answer
    /** Play has taken it but the money has not cleared. */
    data object Pending : Answer
    /** Play did not complete the purchase; `said` can go straight to the buyer. */
    data class Refused(val said: String) : Answer
}
