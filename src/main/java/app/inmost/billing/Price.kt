package app.inmost.billing

/** What the store shows on the button. Never anything we typed ourselves. */
sealed interface Price {

    /** For sale, and this is the only price the screen ever prints. */
    data class Known(val formatted: String) : Price

    /** There is no product to sell. */
    data object NoProduct : Price

    /**
     * Play turned the request down.
     *
     * @property said The message to put on the screen.
     */
    data class Refused(val said: String) : Price
}
