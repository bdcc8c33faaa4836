package app.inmost.billing

import android.app.Activity
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * The one-time Play purchase of the lifetime product, on the real client.
 * Completed purchases are acknowledged here.
 */
class PlayBilling(private val host: Activity) : Storefront {

    /**
     * Called from the sheet listener and from buy(); the default ignores every answer.
     */
    override var answered: (Answer) -> Unit = {}

    /** Found by price(), used by buy(). */
    private val forSale = AtomicReference<ProductDetails?>(null)

    private val client: BillingClient = BillingClient.newBuilder(host)
        // Every purchase sheet reports back here.
        .setListener { result, purchases -> sheetClosed(result, purchases ?: emptyList()) }
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        // Play reconnects the client itself when the service drops.
        .enableAutoServiceReconnection()
        .build()

    override fun price(): Price {
        // connect() and the query each wait up to WAIT_MS, so a call that times out at both can
        // take about 16 seconds.
        if (!connect()) return Price.Refused("Play did not finish that. Try again.")

        val latch = CountDownLatch(1)
        val answer = AtomicInteger(-1)
        val found = AtomicReference<ProductDetails?>(null)

        client.queryProductDetailsAsync(queryDetails()) { result, details ->
            answer.set(result.responseCode)
            // A null list is treated as empty; only the lifetime product is kept.
            found.set((details.productDetailsList ?: emptyList()).firstOrNull { it.productId == "inmost_lifetime" })
            latch.countDown()
        }
        if (!waited(latch)) return Price.Refused("Play did not finish that. Try again.")

        // forSale is overwritten even with null, so a failed lookup leaves buy() with nothing to
        // sell.
        val product = found.get().also { forSale.set(it) }
        // Only the first one-time offer's price is shown.
        product?.oneTimePurchaseOfferDetailsList?.firstOrNull()?.let {
            return Price.Known(it.formattedPrice)
        }
        // Play answered and still has nothing to sell under this id.
        return when (answer.get()) {
            // With no offer, OK or ITEM_UNAVAILABLE means the product is absent, not that Play
            // failed.
            BillingClient.BillingResponseCode.OK,
            BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> Price.NoProduct
            else -> {
                Log.w(TAG, "Play refused the product query: ${answer.get()}")
                Price.Refused("Play did not finish that. Try again.")
            }
        }
    }

    override fun owns(): Boolean? {
        if (!connect()) return null

        val latch = CountDownLatch(1)
        val held = AtomicReference<Boolean?>(null)

        client.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Purchases found here may still need acknowledging.
                deliver(purchases)
                // held stays null on a refused query or a timeout, so owns() gives null for
                // unknown, kept apart from false.
                held.set(purchases.any { isOurs(it) && it.purchaseState == Purchase.PurchaseState.PURCHASED })
            } else {
                Log.w(TAG, "Play refused the purchase query: ${result.responseCode}")
            }
            latch.countDown()
        }
        if (!waited(latch)) return null
        return held.get()
    }

    override fun buy() {
        // forSale is set only by price(), so price() must have found the product before buy() can
        // open a sheet.
        val product = forSale.get()
        if (product == null) {
            // Without a successful price() there is nothing to sell.
            answered(Answer.Refused("Play did not finish that. Try again."))
            return
        }

        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(product)
                        .build(),
                ),
            )
            .build()

        // The sheet's own answer arrives through the listener above. Here only
        // the answer that no sheet came at all is said.
        val launched = client.launchBillingFlow(host, params)
        if (launched.responseCode != BillingClient.BillingResponseCode.OK) {
            Log.w(TAG, "Play would not open the purchase sheet: ${launched.responseCode}")
            answered(Answer.Refused("Play did not finish that. Try again."))
        }
    }

    override fun end() = client.endConnection()

    /** The Play sheet has given its answer. */
    private fun sheetClosed(result: BillingResult, purchases: List<Purchase>) {
        when {
            // This counts as a purchase even when the purchase list is empty.
            result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED ->
                // Play already holds our purchase.
                answered(Answer.Made(listOf("inmost_lifetime")))
            result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED ->
                // Nothing was bought.
                answered(Answer.Canceled)
            // These specific codes are checked first; placed after this catch-all, they would be
            // reported as refusals.
            result.responseCode != BillingClient.BillingResponseCode.OK -> {
                Log.w(TAG, "Play refused the purchase: ${result.responseCode}")
                answered(Answer.Refused("Play did not finish that. Try again."))
            }
            // Only a completed purchase unlocks; a pending one waits.
            purchases.any { isOurs(it) && it.purchaseState == Purchase.PurchaseState.PURCHASED } -> {
                deliver(purchases)
                answered(Answer.Made(listOf("inmost_lifetime")))
            }
            // Any pending purchase in the list is reported as pending.
            purchases.any { it.purchaseState == Purchase.PurchaseState.PENDING } ->
                answered(Answer.Pending)
            else -> answered(Answer.Canceled)
        }
    }

    /** Acknowledge our completed purchases that are not yet acknowledged. */
    private fun deliver(purchases: List<Purchase>) {
        for (purchase in purchases) {
            if (!isOurs(purchase)) continue
            // Skip what is not completed or already acknowledged.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) continue
            if (purchase.isAcknowledged) continue

            // This runs asynchronously, so the buyer may be told of the purchase before Play
            // confirms the acknowledgement.
            client.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build(),
            ) { result ->
                if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                    // A later purchases query tries again.
                    Log.w(TAG, "Play did not acknowledge the purchase: ${result.responseCode}")
                }
            }
        }
    }

    private fun queryDetails(): QueryProductDetailsParams = QueryProductDetailsParams.newBuilder()
        .setProductList(
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId("inmost_lifetime")
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build(),
            ),
        )
        .build()

    /** Only our product counts, whatever else shares the purchase. */
    private fun isOurs(purchase: Purchase): Boolean = purchase.products.contains("inmost_lifetime")

    /** Wait for Play, bounded by WAIT_MS. */
    private fun waited(done: CountDownLatch): Boolean {
        if (done.await(WAIT_MS, TimeUnit.MILLISECONDS)) return true
        Log.w(TAG, "Play did not answer in ${WAIT_MS}ms")
        return false
    }

    /** Open the Play connection, blocking but bounded, and reuse it thereafter. */
    private fun connect(): Boolean {
        // Once ready, the connection is reused without waiting again.
        if (client.isReady) return true

        val latch = CountDownLatch(1)
        val ready = AtomicBoolean(false)
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                ready.set(result.responseCode == BillingClient.BillingResponseCode.OK)
                latch.countDown()
            }

            // A dropped service also releases the wait, with ready still false.
            override fun onBillingServiceDisconnected() {
                // Setup ended without a connection.
                latch.countDown()
            }
        })
        if (!waited(latch)) return false
        // The service can hang up between setup and the first query, so ready
        // is asked rather than assumed from the answer above.
        return ready.get() && client.isReady
    }

    private companion object {
        const val TAG = "InmostBilling"

        /**
         * Each wait is bounded separately, so one call can add up several of these.
         */
        const val WAIT_MS = 8_000L
    }
}
