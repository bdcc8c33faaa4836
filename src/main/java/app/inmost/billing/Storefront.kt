package app.inmost.billing

/**
 * What the buy screen needs from a store.
 *
 * A few calls and an answer.
 */
interface Storefront {

    /** Receives what the store came back with. */
    var answered: (Answer) -> Unit
        /**
         * Settable, so the activity can attach its handler after it builds the storefront.
         */
        get
        set

    /** What Play charges right now. */
    fun price(): Price

    /**
     * Whether this Google account already owns the product, or null when
     * the store would not answer.
     */
    fun owns(): Boolean?

    /** Open the Play sheet for the one product. */
    fun buy()

    /** Release the whole connection. */
    fun end()
}
