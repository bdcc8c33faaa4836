/*
 * Adds one clickable navigation row to a given column that starts FeedbackActivity. The row holds
 * a label that fills the width and a trailing arrow, with a spoken description for accessibility.
 */
package app.inmost.feedback

import android.app.Activity
import android.view.Gravity
import android.widget.LinearLayout
import app.inmost.ui.Palette
import app.inmost.ui.addRow
import app.inmost.ui.px
import app.inmost.ui.row
import app.inmost.ui.textLine

const val REPORT_ROW = "Send a report"
const val REPORT_SAID = "Send a report, opens the feedback page"

/** One nav row that opens the feedback screen. */
fun Activity.reportDoor(column: LinearLayout, palette: Palette) {
    addRow(
        column,
        row(palette).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = px(48)
            isClickable = true
            isFocusable = true
            contentDescription = REPORT_SAID
            // this@reportDoor names the Activity, since inside apply `this` is the row.
            setOnClickListener { startActivity(FeedbackActivity.intent(this@reportDoor)) }
            addView(
                textLine(REPORT_ROW, 15f, palette.text),
                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(textLine("›", 17f, palette.muted))
        },
    )
}
