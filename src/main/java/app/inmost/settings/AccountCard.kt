package app.inmost.settings

import android.widget.LinearLayout
import app.inmost.accounts.AccountActivity
import app.inmost.accounts.Accounts

internal fun SettingsActivity.accountCard(column: LinearLayout) {
    val accounts = Accounts.of(this)
    val palette = look
    val card = card(column, "Account")

    // Clickable and focusable, so the whole row takes taps and keyboard focus, not just its text.
    val row = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        isClickable = true
        isFocusable = true
        setPadding(dp(12), dp(10), dp(12), dp(10))
        background = rounded(palette.accentBg, palette.stroke, dp(10))
    }
    // Zero width with weight 1 lets the label fill the remaining space, which pushes the mark to
    // the right edge.
    row.addView(rowText(accounts.label(), null), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    row.addView(mark("›"))
    row.setOnClickListener { startActivity(AccountActivity.intent(this)) }
    card.addView(row)
    // Further rows are added to the same card, below the account row.
    inmostRows(card)
}
