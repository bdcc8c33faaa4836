package app.inmost.billing

/**
 * What the buy screen is holding.
 */
sealed interface PurchaseState {

    /** Asking Play what is sold and what is owned. */
    data object Checking : PurchaseState

    /** For sale, at a price Play chose. */
    data class ForSale(val price: String) : PurchaseState

    /** This device is entitled. */
    data object Bought : PurchaseState

    /** Play will not sell this, and here is its reason. */
    data class Unavailable(val said: String) : PurchaseState
}
