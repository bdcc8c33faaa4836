package app.inmost.home

import android.app.Activity
import android.content.Intent
import android.graphics.Paint
import android.net.Uri
import android.widget.LinearLayout
import android.widget.TextView
import app.inmost.bubble.BubbleService
import app.inmost.bubble.InmostAccessibilityService
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.ui.Palette
import app.inmost.ui.actionButton
import app.inmost.ui.card
import app.inmost.ui.px
import app.inmost.ui.quietButton
import app.inmost.ui.textLine

/** The card explaining what the bubble uses and where recordings go. */
fun Activity.disclosureBody(column: LinearLayout, look: Palette): LinearLayout {
    val body = card(column, null, look)
    body.addView(textLine(BubbleDisclosure.ACCESSIBILITY_NAME, 15f, look.text))
    body.addView(
        textLine(BubbleDisclosure.ACCESSIBILITY, 13f, look.muted, px(2), px(8)),
    )
    body.addView(textLine(BubbleDisclosure.MICROPHONE_NAME, 15f, look.text))
    body.addView(textLine(BubbleDisclosure.MICROPHONE, 13f, look.muted, px(2), px(8)))
    body.addView(textLine(BubbleDisclosure.PRIVACY, 13f, look.text, px(8)))
    body.addView(textLine(BubbleDisclosure.SHARED, 13f, look.muted, px(2)))
    body.addView(policyLine(look))
    return body
}

private fun Activity.policyLine(look: Palette) = TextView(this).apply {
    text = BubbleDisclosure.POLICY_LABEL
    textSize = 15f
    setTextColor(look.cyan)
    paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
    setPadding(0, px(8), 0, 0)
    setOnClickListener {
        // The outer receiver is the Activity; inside apply, this is the TextView.
        this@policyLine.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(BubbleDisclosure.POLICY_URL)),
        )
    }
}

/** The agree and decline buttons. */
fun Activity.disclosureChoices(
    column: LinearLayout,
    look: Palette,
    onAccept: () -> Unit,
    onDecline: () -> Unit,
) {
    // Agree uses the prominent button and decline the quiet one.
    column.addView(actionButton(BubbleDisclosure.ACCEPT, look, true) { onAccept() })
    column.addView(quietButton(BubbleDisclosure.DECLINE, look, onDecline))
}

/** Records that the user agreed. */
fun Activity.allowBubbleDisclosure() {
    // A fresh AppPrefs over the store on each call, so no activity field is needed.
    AppPrefs(SharedPrefsStore(this)).run {
        bubbleDisclosure = true
        // Clears an earlier refusal so it does not stay recorded alongside the agreement.
        bubbleDisclosureDeclined = false
    }
}

/** Records the refusal and stops the bubble and the accessibility service. */
fun Activity.refuseBubbleDisclosure() {
    AppPrefs(SharedPrefsStore(this)).run {
        bubbleDisclosure = false
        bubbleDisclosureDeclined = true
    }
    BubbleService.stop(this)
    InmostAccessibilityService.refuse()
}

/** Whether the user has agreed to the disclosure. */
fun Activity.hasAnsweredDisclosure(): Boolean =
    BubbleDisclosure.acknowledged(AppPrefs(SharedPrefsStore(this)))

/** Whether the user declined the disclosure. */
fun Activity.hasDeclinedDisclosure(): Boolean =
    AppPrefs(SharedPrefsStore(this)).bubbleDisclosureDeclined

/** Starts the bubble, or shows the disclosure first if it has not been agreed to. */
fun Activity.turnOnBubble() {
    // Only agreement counts: a declined or unanswered disclosure both show the disclosure screen
    // again.
    if (!hasAnsweredDisclosure()) {
        startActivity(
            Intent(this, BubbleDisclosureActivity::class.java),
        )
        // The bubble does not start here; accepting on that screen calls this again once agreement
        // is recorded.
        return
    }
    BubbleService.start(this)
}
