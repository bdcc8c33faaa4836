/*
 * Builds the Account card on the settings screen. It shows a tappable row with the account label
 * that opens AccountActivity, then adds Inmost's own rows: the trial or purchase entry, and a link
 * to the cloud plans page if the sellable check says yes.
 */
package app.inmost.settings

import android.content.Intent
import android.net.Uri
import android.widget.LinearLayout
import app.inmost.accounts.AccountActivity
import app.inmost.accounts.Accounts
import app.inmost.billing.CloudPlans
import app.inmost.billing.PurchaseActivity
import app.inmost.billing.PurchaseCopy
import app.inmost.trial.FreeWeek

internal fun SettingsActivity.accountCard(column: LinearLayout) {
    val accounts = Accounts.of(this)
    val palette = look
    val card = card(column, "Account")

    val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        isClickable = true
        isFocusable = true
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = rounded(palette.accentBg, palette.stroke, dp(10))
    }
    // A width of 0 with weight 1 lets the label take all the spare width, which pushes the chevron
    // mark to the right edge of the row.
    row.addView(rowText(accounts.label(), null), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(mark("›"))
    row.setOnClickListener { startActivity(AccountActivity.intent(this)) }
    card.addView(row)
    inmostRows(card)
}

/**
 * Inmost's own rows under the account: where the trial stands, opening the buy screen, and the
 * cloud plan's prices once the licence service says it is on sale.
 */
internal fun SettingsActivity.inmostRows(card: LinearLayout) {
    // When FreeWeek.value gives null for the trial state, the row shows PurchaseCopy.bought
    // instead of a trial label.
    val state = FreeWeek.value(trial.state())?.let { "${FreeWeek.label}: $it" } ?: PurchaseCopy.bought
    door(card, PurchaseCopy.title, state) {
        startActivity(PurchaseActivity.intent(this, SettingsPage.Account.title))
    }
    // The cloud row is added only when the callback receives true. With false, the card keeps just
    // the purchase row.
    cloudSellable { sellable ->
        if (sellable) {
            door(card, "Inmost Cloud", "Plans and prices") {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(CloudPlans.PAGE)))
            }
        }
    }
}
