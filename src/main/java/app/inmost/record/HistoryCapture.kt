package app.inmost.record

import app.inmost.bubble.InsertOutcome

/** Which bubble deliveries go into the history and count against the trial. */
object HistoryCapture {
    /**
     * True when the words landed where the person meant them: typed, pasted, or copied because
     * they asked for copying. A copy forced by the field (password, read-only, none, service off)
     * is not a delivery.
     */
    fun fromBubble(outcome: InsertOutcome): Boolean = when (outcome) {
        InsertOutcome.INSERTED, InsertOutcome.PASTED, InsertOutcome.COPIED_BY_CHOICE -> true
        else -> false
    }
}
