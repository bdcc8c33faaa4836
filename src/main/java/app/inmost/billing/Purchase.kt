package app.inmost.billing

import app.inmost.settings.PrefStore

/**
 * The buy screen's whole state machine, with no window to draw on.
 *
 * [PurchaseActivity] reads [state], and the calls below change it.
 */
class Purchase(
    private val storefront: Storefront,
    private val prefs: PrefStore,
) {

    private var _state: PurchaseState = PurchaseState.Checking
    val state: PurchaseState get() = _state

    /** One line of prose under the button, or null. */
    private var _notice: String? = null
    val notice: String? get() = _notice

    /** Whether this is already owned, and otherwise what Play sells it for right now. */
    fun check() {
        // Every call starts by clearing the notice, so a message from an earlier action never
        // outlives it.
        _notice = null
        val owned = storefront.owns()
        // Only a definite "no" revokes. A store that did not answer leaves any recorded
        // entitlement in place.
        if (owned == false) Entitlement.clear(prefs)
        // Null falls through to the price, just like false, but without the clear above.
        when {
            owned == true -> {
                Entitlement.record(prefs)
                _state = PurchaseState.Bought
            }
            else -> _state = when (val price = storefront.price()) {
                is Price.Known -> PurchaseState.ForSale(price.formatted)
                Price.NoProduct -> PurchaseState.Unavailable(PurchaseCopy.unavailable)
                is Price.Refused -> PurchaseState.Unavailable(price.said)
            }
        }
    }

    /** Ask what is actually owned here, and say so when there is nothing. */
    fun restore() {
        _notice = null
        when (storefront.owns()) {
            true -> {
                Entitlement.record(prefs)
                _state = PurchaseState.Bought
            }
            false -> {
                Entitlement.clear(prefs)
                _notice = PurchaseCopy.nothingToRestore
            }
            // No answer changes neither state nor entitlement; only the notice says so.
            null -> _notice = PurchaseCopy.failed
        }
    }

    /** Open the Play sheet. */
    fun buy() {
        _notice = null
        storefront.buy()
    }

    /**
     * What the store came back with.
     *
     * Only a bought reaches the entitlement, and only the product we sell
     * is enough.
     */
    fun answered(answer: Answer) {
        _notice = null
        // A Made without our product id leaves the state where it was.
        when (answer) {
            is Answer.Made ->
                if (PurchaseCopy.PRODUCT_ID in answer.products) {
                    Entitlement.record(prefs)
                    _state = PurchaseState.Bought
                }
            // The notice was already cleared above, so a cancel leaves the screen as it was.
            Answer.Canceled -> Unit
            // Pending records nothing; the entitlement waits for a Made.
            Answer.Pending -> _notice = PurchaseCopy.pending
            is Answer.Refused -> _notice = answer.said
        }
    }
}
