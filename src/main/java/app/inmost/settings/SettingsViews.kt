package app.inmost.settings

import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.TextView
import app.inmost.rewrite.RewriteModel
import app.inmost.rewrite.RewriteModelCatalog
import app.inmost.ui.addRow
import app.inmost.ui.card
import app.inmost.ui.field
import app.inmost.ui.roundedBox
import app.inmost.ui.row
import app.inmost.ui.switchRow
import app.inmost.ui.textLine

// The views the settings cards are drawn from, in the activity's palette. Sizes are in dp.

/** A titled card added to the end of [column]; returns it for its rows. */
internal fun SettingsActivity.card(column: LinearLayout, title: String): LinearLayout =
    card(column, title, look)

/** A small heading inside a card. */
internal fun SettingsActivity.subheading(text: String): TextView =
    textLine(text, 13f, look.cyan, top = dp(14), bottom = dp(4))

/** Quiet text, [top] dp below what comes before it. */
internal fun SettingsActivity.caption(text: String, top: Int = 0): TextView =
    textLine(text, 13f, look.muted, top = dp(top))

/** A line of explanation under a row, at most [lines] lines. */
internal fun SettingsActivity.note(
    text: String,
    color: Int = look.muted,
    top: Int = 0,
    lines: Int = Int.MAX_VALUE,
): TextView = textLine(text, 13f, color, top = dp(top)).apply { maxLines = lines }

/** A paragraph in a box of its own. */
internal fun SettingsActivity.block(text: String, textColor: Int, fill: Int, stroke: Int): TextView =
    textLine(text, 14f, textColor).apply {
        background = rounded(fill, stroke, dp(10))
        setPadding(dp(12), dp(10), dp(12), dp(10))
    }

/** The name on a row. */
internal fun SettingsActivity.name(text: String): TextView = textLine(text, 15f, look.text)

internal fun SettingsActivity.rounded(fill: Int, stroke: Int, radiusPx: Int): Drawable =
    roundedBox(fill, stroke, radiusPx)

/** A row's name with its [detail] under it. */
internal fun SettingsActivity.rowText(text: String, detail: String?): LinearLayout =
    LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(name(text))
        if (detail != null) addView(note(detail, top = 2))
    }

/** A sign at the end of a row, such as the "›" of a row that opens something. */
internal fun SettingsActivity.mark(text: String): TextView = textLine(text, 18f, look.muted).apply {
    setPadding(dp(8), 0, 0, 0)
}

/** A tappable row across [column]: its text, its [summary], and a "›". */
internal fun SettingsActivity.door(column: LinearLayout, title: String, summary: String?, onClick: () -> Unit) {
    val door = row(look).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        isFocusable = true
        addView(rowText(title, summary), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(mark("›"))
        setOnClickListener { onClick() }
    }
    addRow(this, column, door)
}

/** A switch row; [help] is said under its label. */
internal fun SettingsActivity.toggle(
    column: LinearLayout,
    label: String,
    help: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    addRow(this, column, switchRow(look, label, checked, onChange, help))
}

/** One of a set of choices; the [selected] one is marked and lit. */
internal fun SettingsActivity.choice(column: LinearLayout, label: String, selected: Boolean, onPick: () -> Unit) {
    val view = row(look, accent = selected).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        isSelected = selected
        addView(mark(if (selected) "●" else "○").apply { setPadding(0, 0, dp(10), 0) })
        addView(name(label))
        setOnClickListener { onPick() }
    }
    addRow(this, column, view)
}

/** The Settings search field; typing refills the index rows under it. */
internal fun SettingsActivity.searchBar(column: LinearLayout) {
    val input = field(look, SettingsSearch.HINT, searchQuery, InputType.TYPE_CLASS_TEXT)
    input.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) = search(s?.toString().orEmpty())
    })
    searchFieldView = input
    column.addView(input)
}

/** How long dictations are kept: a negative count keeps nothing, zero sets no age limit. */
internal fun daysLabel(days: Int): String = when {
    days < 0 -> "Keep nothing"
    days == 0 -> "Forever"
    days == 1 -> "1 day"
    else -> "$days days"
}

/** The rewrite model being fetched, else the one picked; null when neither is in the catalogue. */
internal fun SettingsActivity.activeRewrite(): RewriteModel? =
    RewriteModelCatalog.byId(rewriteModel ?: prefs.rewriteModel)
