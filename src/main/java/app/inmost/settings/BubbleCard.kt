package app.inmost.settings

import android.Manifest
import android.content.Intent
import android.widget.LinearLayout
import app.inmost.bubble.BubbleControls
import app.inmost.home.BubbleDisclosureActivity
import app.inmost.home.hasAnsweredDisclosure
import app.inmost.ui.actionButton

/**
 * Shows the bubble controls once the disclosure has been answered, and otherwise a button
 * that opens the disclosure.
 */
internal fun SettingsActivity.bubbleCard(column: LinearLayout) {
    val card = card(column, "Bubble")
    // Until the disclosure is answered, only the button is shown.
    if (!hasAnsweredDisclosure()) {
        card.addView(
            actionButton("Before you turn on dictation", look, true) {
                startActivity(Intent(this, BubbleDisclosureActivity::class.java))
            }
        )
        // Returns early so the bubble controls are never drawn before an answer.
        return
    }
    // The callback asks for the RECORD_AUDIO permission through the askMic launcher. The controls
    // clear the layout they draw in, so they get one of their own under the card's heading.
    val controls = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    card.addView(controls)
    BubbleControls.draw(this, controls, look) { askMic.launch(Manifest.permission.RECORD_AUDIO) }
}
