/*
 * Tests the buy screen in two ways. The plain PurchaseActivity, with no Play Store running, has to
 * explain that Play did not finish. ShopPurchaseActivity swaps in TestShop, whose buy answers at
 * once with a purchase of the product. Entitlement is read from shared preferences, so it must
 * stay unlicensed after an empty restore and become licensed after the buy. buyOnTheTestStore lets
 * other tests reach the bought state the same way a person does.
 */
package app.inmost.billing

import app.inmost.accounts.tap
import app.inmost.accounts.texts
import app.inmost.accounts.waitFor
import app.inmost.settings.SharedPrefsStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Play's part, played by the test: no Play Store runs here. */
class TestShop : Storefront {
    /**
     * Set by the screen; buy calls it on the same thread, so the bought text is there as soon as
     * the tap returns.
     */
    override var answered: (Answer) -> Unit = {}
    /**
     * owns() returns this value, so with false a restore finds nothing to restore.
     */
    var owned: Boolean? = false
    override fun price(): Price = Price.Known("€4.99")
    override fun owns(): Boolean? = owned
    override fun buy() = answered(Answer.Made(listOf(PurchaseCopy.PRODUCT_ID)))
    override fun end() = Unit
}

/** The buy screen on the test's store; only a test reaches the bought state. */
class ShopPurchaseActivity : PurchaseActivity() {
    override fun storefront(): Storefront = shop

    companion object {
        /**
         * Each new screen reads this shop. A test replaces it with a fresh TestShop so that a
         * listener or owned state from an earlier screen does not carry over.
         */
        var shop = TestShop()
    }
}

/** Buys on the test's store, as the person on the buy screen does. */
fun buyOnTheTestStore() {
    val screen = Robolectric.buildActivity(ShopPurchaseActivity::class.java).setup().get()
    waitFor { screen.texts.contains(PurchaseCopy.buy("€4.99")) }
    screen.tap(PurchaseCopy.buy("€4.99"))
}

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private val prefs = SharedPrefsStore(RuntimeEnvironment.getApplication())

    @Test
    fun buyScreenSaysWhyPlayWillNotSellThenBuysAndRestores() {
        val play = Robolectric.buildActivity(PurchaseActivity::class.java).setup().get()
        waitFor { !play.texts.contains(PurchaseCopy.checking) }
        assertTrue(play.texts.contains("Play did not finish that. Try again."))

        ShopPurchaseActivity.shop = TestShop()
        val screen = Robolectric.buildActivity(ShopPurchaseActivity::class.java).setup().get()
        waitFor { screen.texts.contains(PurchaseCopy.buy("€4.99")) }
        screen.tap(PurchaseCopy.restore)
        waitFor { screen.texts.contains(PurchaseCopy.nothingToRestore) }
        assertFalse(Entitlement.licensed(prefs))
        screen.tap(PurchaseCopy.buy("€4.99"))
        // No waitFor is needed here because TestShop answers the buy inside the tap.
        assertTrue(screen.texts.contains(PurchaseCopy.bought))
        assertTrue(Entitlement.licensed(prefs))
    }
}
