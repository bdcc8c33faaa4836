/*
 * Builds the buy screen as a scroll view whose contents are thrown away and rebuilt from
 * Purchase's state and notice on every render. onCreate wires a Storefront into a Purchase, hooks
 * the store's answer callback, draws once, then runs the first check. Check and restore run
 * through press, which sets working, does the call on another thread and re-renders on the UI
 * thread afterwards; buy leaves working set until the answer callback clears it.
 */
package app.inmost.billing

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ScrollView

import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.ui.actionButton
import app.inmost.ui.card
import app.inmost.ui.goHome
import app.inmost.ui.paintWindow
import app.inmost.ui.quietButton
import app.inmost.ui.screenColumn
import app.inmost.ui.stateLine
import app.inmost.ui.trail

/**
 * Buy Inmost: one price, once.
 *
 * What this never holds:
 *
 * - A hard-coded price. The button takes Play's own string or says it
 *   cannot get one.
 * - More than one of anything. No second screen that "upgrades", no tiers.
 */
open class PurchaseActivity : ComponentActivity() {

    private val prefs by lazy { SharedPrefsStore(applicationContext) }
    private val look by lazy { AppPrefs(prefs).palette }
    /**
     * The back action goes home only when this equals "Home", otherwise it just finishes.
     */
    private val parentName by lazy { intent.getStringExtra(EXTRA_PARENT) ?: "Home" }

    private lateinit var billing: Storefront
    private lateinit var purchase: Purchase
    private lateinit var scroll: ScrollView
    /**
     * True while a store call is outstanding; press and buy drop a second tap, and pressable greys
     * out every button.
     */
    private var working = false

    /** Where billing goes. Open so it can be replaced. */
    internal open fun storefront(): Storefront = PlayBilling(this)

    /** Where a store round trip goes. Open so it can be replaced. */
    internal open fun runInBackground(work: () -> Unit) {
        Thread {
            work()
        }.start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        paintWindow(look)

        scroll = ScrollView(this).apply {
            clipToPadding = true
            setBackgroundColor(look.ink)
            // Decor no longer fits system windows, so the scroll pads itself by the bar insets to
            // keep content out from under them.
            ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
                val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        }

        billing = storefront()
        purchase = Purchase(billing, prefs)

        // This is the only place that clears working after buy(), so the buttons stay disabled
        // until the store answers.
        billing.answered = { answer ->
            purchase.answered(answer)
            working = false
            render()
        }

        setContentView(scroll)
        render()
        // Runs after the first render, so the screen shows the Checking line until Play replies.
        press { purchase.check() }
    }

    override fun onDestroy() {
        // Guards against reading billing when onCreate never got as far as assigning it.
        if (::billing.isInitialized) billing.end()
        super.onDestroy()
    }

    private fun render() {
        scroll.setBackgroundColor(look.ink)
        paintWindow(look)
        val page = screenColumn()

        trail(page, look, parentName, PurchaseCopy.title) {
            if (parentName == "Home") goHome() else finish()
        }

        val body = card(page, null, look)
        purchase.notice?.let { stateLine(body, it, look) }

        when (val state = purchase.state) {
            PurchaseState.Checking -> stateLine(body, PurchaseCopy.checking, look)
            PurchaseState.Bought -> stateLine(body, PurchaseCopy.bought, look)
            is PurchaseState.Unavailable -> stateLine(body, state.said, look)
            is PurchaseState.ForSale -> body.addView(
                actionButton(PurchaseCopy.buy(state.price), look, true) { buy() }.pressable(),
            )
        }
        // Restore is offered in every state except Bought, including while still checking.
        if (purchase.state != PurchaseState.Bought) {
            body.addView(
                quietButton(PurchaseCopy.restore, look) { press { purchase.restore() } }.pressable(),
            )
        }

        // A ScrollView holds a single child, so the old page must go before the new one is added.
        scroll.removeAllViews()
        scroll.addView(page)
    }

    private fun buy() {
        // Unlike press, this calls the store on the UI thread and does not reset working itself.
        if (working) return
        working = true
        purchase.buy()
        render()
    }

    /** One action at a time; the buttons stay off until it is done. */
    private fun press(action: () -> Unit) {
        if (working) return
        working = true
        render()
        runInBackground {
            try {
                action()
            } finally {
                // Sits in finally so working resets even if the action throws, and hops to the UI
                // thread because render touches views.
                runOnUiThread {
                    working = false
                    render()
                }
            }
        }
    }

    private fun Button.pressable(): Button {
        isEnabled = !working
        alpha = if (working) 0.45f else 1f
        return this
    }

    companion object {
        const val EXTRA_PARENT = "parent"

        fun intent(context: Context, parent: String = "Home"): Intent =
            Intent(context, PurchaseActivity::class.java).putExtra(EXTRA_PARENT, parent)
    }
}
