package app.inmost.settings

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import app.inmost.ui.Palette
import app.inmost.ui.addRow
import app.inmost.ui.row

/**
 * One row per palette. A pick is only written: the prefs observer of every open screen redraws
 * it in the new colours.
 */
internal fun SettingsActivity.themeCard(column: LinearLayout) {
    val card = card(column, SettingsCard.ThemeCard.title)
    for (palette in Palette.entries) {
        val picked = palette == look
        val view = row(look, accent = picked).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isSelected = picked
            addView(rowText(palette.label, palette.blurb), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(mark(if (picked) "●" else "○"))
            setOnClickListener { prefs.palette = palette }
        }
        addRow(this, card, view)
    }
}
