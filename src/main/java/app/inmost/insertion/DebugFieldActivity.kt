/*
 * Builds a screen in code, with no layout file: one padded vertical column holding a title, an
 * instruction, a multi-line field, a one-line field and a web page containing a textarea. Together
 * these let insertion be tried against both native fields and web content. Two small helpers
 * convert density-independent units to pixels and make section labels. onCreate assembles the
 * column in display order, then focuses the first field.
 */
package app.inmost.insertion

import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity

/**
 * A screen of fields to try insertion against: a multi-line field, a one-line
 * field and a text area inside a web page.
 */
internal class DebugFieldActivity : ComponentActivity() {
    /**
     * Converts dp to whole pixels by the screen density, truncating the fraction; at density 2.75,
     * dp(24) gives 66.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Section heading with 24dp above and 8dp below, so each field sits directly under its own
     * label.
     */
    private fun label(text: String) = TextView(this).apply {
        this.text = text
        textSize = 16f
        setPadding(0, dp(24), 0, dp(8))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val column = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
        }

        column.addView(TextView(this).apply {
            text = "Test field"
            textSize = 22f
            setPadding(0, dp(24), 0, dp(8))
        })
        column.addView(TextView(this).apply {
            text =
                "Tap the field so it has focus and the cursor is where you want the words, then tap the bubble."
            textSize = 14f
            setPadding(0, 0, 0, dp(16))
        })

        val multiLine = EditText(this).apply {
            hint = "The bubble types here"
            // The multi-line flag lets the field hold line breaks. Four minimum lines with top
            // gravity keep the text starting at the top of the box.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 4
            gravity = Gravity.TOP
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        column.addView(multiLine)

        column.addView(label("A one-line field"))

        val singleLine = EditText(this).apply {
            hint = "One line"
            // Asks the keyboard to capitalise sentence starts, so this field's input type differs
            // from the multi-line field above it.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        column.addView(singleLine)

        column.addView(label("A web page's field"))

        // An inline page with no base URL; JavaScript stays off.
        val page = WebView(this).apply {
            // Full width and a fixed 160dp height for the page that holds the textarea.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, dp(160))
            loadDataWithBaseURL(
                null,
                "<body style='background:#0e0e12;color:#e8e8f0;font:16px sans-serif'>" +
                        "<textarea id=t rows=4 style='width:96%;margin:8px;background:#1a1a22;" +
                        "color:#e8e8f0;border:1px solid #33333f' placeholder='A web field'></textarea></body>",
                "text/html",
                "utf-8",
                null,
            )
        }
        column.addView(page)
        // Keep navigation in the page rather than handing it to the device browser.
        page.webViewClient = WebViewClient()

        setContentView(column)
        // Focusing the multi-line field at start gives the bubble a target without a tap first.
        multiLine.requestFocus()
    }
}
