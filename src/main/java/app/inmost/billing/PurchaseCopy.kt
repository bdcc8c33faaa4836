package app.inmost.billing

/**
 * Every word on the screen that is ours and not Play's.
 *
 * Named once. The price is the exception, because it is not ours.
 */
object PurchaseCopy {

    /** The one and only product. */
    const val PRODUCT_ID = "inmost_lifetime"

    const val title = "Buy Inmost"

    const val restore = "Restore purchase"

    const val checking = "Checking with Play…"

    const val bought = "Bought"

    /**
     * Shown when Play has no product to sell.
     */
    const val unavailable = "Not available yet. Sign in with a license you already have."

    /**
     * Shown when a restore got no answer from the store.
     */
    const val failed = "Play did not finish that. Try again."

    /** Said while a payment is still pending. */
    const val pending = "Play is still clearing that payment."

    /** Said when a restore found nothing. */
    const val nothingToRestore = "Nothing to restore on this account."

    /**
     * The buy button, with Play's own number in it.
     *
     * @param price What [Price] said Play charges.
     */
    fun buy(price: String): String = "Buy for $price once"
}
