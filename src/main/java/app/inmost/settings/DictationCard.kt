package app.inmost.settings

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.PopupMenu
import app.inmost.engines.ModelTable
import app.inmost.engines.Models
import app.inmost.engines.VoiceModel
import app.inmost.ui.addRow
import app.inmost.ui.row
import app.inmost.ui.textLine

/** The models as one table, in the chosen sort order. */
internal fun SettingsActivity.dictationCard(column: LinearLayout) {
    val section = card(column, "Model")
    val active = Models.activeId(prefs, cloud, store)
    val ram = totalRamBytes()
    // Cloud models are listed only when one is the active model.
    val list: List<VoiceModel> = ModelTable.ordered(
        Models.all.filter { !it.cloud || it.id == active },
        modelOrder,
    )
    section.addView(sortRow(modelOrder) { o ->
        modelOrder = o
        render()
    })
    // The column titles, labelled once above the rows.
    section.addView(modelColumnTitles())
    // Every row gets the same active id, the filtered list and the RAM total.
    list.forEach { addRow(this, section, modelRow(it, active, list, ram)) }
}

/**
 * A row showing the current order; tapping it opens a menu with one item
 * per order.
 */
private fun SettingsActivity.sortRow(
    order: ModelTable.Order,
    onPick: (ModelTable.Order) -> Unit,
): LinearLayout {
    val palette = look
    val field = textLine(order.title, 15f, palette.cyan)
    return row(palette).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Clickable and focusable, so the whole row takes taps and focus, not just the field.
        isClickable = true
        isFocusable = true
        addView(
            name("Sort"),
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        addView(field)
        setOnClickListener {
            // The menu is anchored on this row. There is one item per Order entry, in declaration
            // order.
            PopupMenu(this@sortRow, this).apply {
                ModelTable.Order.entries.forEach { o ->
                    menu.add(o.title).setOnMenuItemClickListener {
                        onPick(o)
                        // Returning true marks the item click as handled.
                        true
                    }
                }
            }.show()
        }
    }
}
