package app.inmost.settings

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.LinearLayout
import app.inmost.ui.actionButton
import app.inmost.ui.addRow
import app.inmost.ui.field

/** The day choices offered; -1 keeps nothing, 0 sets no age limit. */
private val DAYS = listOf(-1, 1, 7, 30, 0)

/** The count choices offered; 0 sets no limit. */
private val COUNTS = listOf(10, 50, 100, 0)

/**
 * How long and how many cloud takes are kept when the cloud fails them (the limits
 * [app.inmost.cloud.CloudDictation] applies), and the takes kept now, which can be deleted.
 */
internal fun SettingsActivity.recordingsCard(column: LinearLayout) {
    val card = card(column, SettingsCard.Recordings.title)
    card.addView(caption("When the cloud cannot answer, the recording is kept here so nothing you said is lost."))

    card.addView(subheading("Keep dictations for"))
    val days = prefs.keepTakeDays
    for (d in DAYS) {
        choice(card, daysLabel(d), !customDays && days == d) { customDays = false; prefs.keepTakeDays = d; render() }
    }
    val otherDays = customDays || days !in DAYS
    choice(card, "Other number of days", otherDays) { customDays = true; render() }
    if (otherDays) number(card, "Days", days.takeIf { it > 0 }) { prefs.keepTakeDays = it }

    card.addView(subheading("Keep at most"))
    val count = prefs.keepTakeCount
    for (n in COUNTS) {
        choice(card, if (n == 0) "No limit" else "$n recordings", !customCount && count == n) {
            customCount = false
            prefs.keepTakeCount = n
            render()
        }
    }
    val otherCount = customCount || count !in COUNTS
    choice(card, "Other number", otherCount) { customCount = true; render() }
    if (otherCount) number(card, "Recordings", count.takeIf { it > 0 }) { prefs.keepTakeCount = it }

    val kept = keptTakes()
    card.addView(subheading("Kept now"))
    card.addView(note(if (kept.isEmpty()) "No recordings are kept." else "${kept.size} kept, ${kept.sumOf { it.length() } / 1024} KB."))
    if (kept.isNotEmpty()) {
        card.addView(actionButton("Delete kept recordings", look) { clearKeptTakes(); render() })
    }
}

/** A number field; each positive number typed is handed to [onNumber]. */
private fun SettingsActivity.number(card: LinearLayout, hint: String, value: Int?, onNumber: (Int) -> Unit) {
    val input = field(look, hint, value?.toString().orEmpty(), InputType.TYPE_CLASS_NUMBER)
    input.addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) {
            s?.toString()?.toIntOrNull()?.takeIf { it > 0 }?.let(onNumber)
        }
    })
    addRow(this, card, input)
}
