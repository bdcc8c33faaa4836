package app.inmost.keyboard

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Intent
import android.os.PersistableBundle
import android.util.Log
import app.inmost.billing.PurchaseActivity
import app.inmost.insertion.InsertedLine
import app.inmost.trial.FreeWeek
import app.inmost.trial.FreeWords
import app.inmost.words.CorrectionRules

/*
 * What the status line says, and the few taps it hangs on it.
 */

/** The bar's line while it listens. */
const val BAR_LISTENING = "●  Listening"

/** The bar's line while it rewrites. */
const val BAR_REWRITING = "Rewriting…"

/**
 * Put the swipe alternative a person chose in place of the word the swipe typed.
 *
 * The alternative is named by its text. A word that is not among the offered
 * alternatives is ignored.
 */
internal fun InmostIme.acceptSwipeAlternative(word: String) {
    if (!learnable) return

    // A word that is not among the offered alternatives is dropped rather than typed.
    val wrong = swipeAlternatives.firstOrNull() ?: return
    // The first alternative is the word now in the field, so its text sizes the deletion. Moving
    // the choice to the front below keeps that true for the next pick.
    val offered = swipeAlternatives.firstOrNull { it.word == word } ?: return

    val ic = currentInputConnection
    ic?.beginBatchEdit()
    // A space just before the cursor is deleted with the word: "hello " removes 5 + 1 = 6.
    val lead = if (fieldBefore(1) == " ") 1 else 0
    // The word is measured in the shifted form it was typed in, the same form the choice gets
    // below.
    ic?.deleteSurroundingTextInCodePoints(swipedWord(wrong.word, swipeShift).let { it.codePointCount(0, it.length) } + lead, 0)
    // The tail is reread after the deletion, so it no longer holds the replaced word.
    tail.reset(fieldBefore(32))
    ic?.endBatchEdit()

    // Move the choice to the front.
    swipeAlternatives = listOf(offered) + (swipeAlternatives - offered)

    val chosen = swipedWord(word, swipeShift)
    type(chosen + " ", origin = Learned.SWIPE)
    resetStatus()
    showStatusContent(chosen)
    Log.i(TAG, "swipe: \"${wrong.word}\" → \"$chosen\"")
}

/**
 * Type a suggested word in place of the word being typed.
 *
 * The word is typed through the same path a key uses.
 */
internal fun InmostIme.acceptSuggestion(word: String) {
    if (!learnable) return
    val wrong = buffer.word
    // Remove the partial word the suggestion replaces.
    if (wrong.isNotEmpty()) {
        currentInputConnection?.deleteSurroundingTextInCodePoints(wrong.codePointCount(0, wrong.length), 0)
    }
    // The buffer is cleared before typing so the suggestion starts a fresh word rather than
    // extending the partial one.
    buffer.clear()
    hideSuggestions()
    type("$word ", origin = Learned.CHIP)
    resetStatus()
    showStatusContent(word)
    Log.i(TAG, "accepted \"$word\" for \"$wrong\"")
}

/** Remove a word from the personal lexicon, from the chip strip. */
internal fun InmostIme.forgetWord(word: String) {
    if (!learnable) return
    val removed = lexicon.forget(word)
    hideSuggestions()
    resetStatus()
    showStatusContent(if (removed) "Forgot \"$word\"" else "\"$word\" was not learned")
    Log.i(TAG, "forgot \"$word\": $removed")
}

/** Show text on the status line, or the layout's own status where learning is off. */
internal fun InmostIme.showStatusContent(text: String) {
    // With learning off the given text is never shown, and the layout's status takes its place.
    status.text = text.takeIf { learnable } ?: KeyboardLayout.bar(style, field).status
}

/**
 * A line for the status bar while dictation is listening.
 *
 * Tapping it cancels the dictation.
 */
internal fun InmostIme.showListening(spoken: String?) {
    val p = look
    // Reset first, then recoloured, so no earlier tap handler or colour carries over.
    resetStatus()
    hideSuggestions()
    hideTakeRewrite()
    if (spoken.isNullOrBlank()) {
        // Set directly, so this shows even where learning is off.
        status.text = BAR_LISTENING
    } else {
        // Only the last 48 characters of what was heard.
        showStatusContent(spoken.takeLast(48))
    }
    status.setTextColor(p.magenta)
    status.background = keyBackground(p.recordingBg, p.magenta)
    status.isClickable = true
    status.setOnClickListener { cancelDictation("canceled by the person") }
}

/** Restore the status line to a plain, untappable line in the palette's own colours. */
internal fun InmostIme.resetStatus() {
    val p = look
    status.setTextColor(p.suggestionText)
    status.background = null
    status.setOnClickListener(null)
    status.isClickable = false
    status.contentDescription = null
}

/**
 * Report inserted text, and let the line copy it when that is allowed.
 */
internal fun InmostIme.showInserted(text: String) {
    val line = InsertedLine.of(lastReadback)
    if (line != null) status.text = line else showStatusContent(text.take(48))
    // Without a take the line reports the insertion but offers no copy.
    val take = TakeCopy.of(text, learnable) ?: return
    status.isClickable = true
    // Trailing dots and spaces are trimmed first, so "Inserted." becomes "Inserted. Tap to copy",
    // not "Inserted.. Tap to copy".
    status.contentDescription = "${status.text.toString().trimEnd('.', ' ')}. Tap to copy"
    status.setOnClickListener { copyTake(take) }
}

/** Put the take on the clipboard, then say so. */
internal fun InmostIme.copyTake(text: String) {
    try {
        val clip = ClipData.newPlainText("Inmost", text)
        // Mark the clip as sensitive.
        clip.description.extras = PersistableBundle().apply {
            // The system clipboard preview hides the text of a clip flagged this way.
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        // A refusal from the clipboard service is logged, not thrown.
        getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip)
        // Reached only when setting the clip did not throw.
        status.text = "Copied"
        status.contentDescription = "Copied"
    } catch (e: SecurityException) {
        Log.w(TAG, "the clipboard refused the take", e)
    }
}

/**
 * Show a refusal sentence on the bar; tapping it opens the purchase page.
 */
internal fun InmostIme.showRefusal(sentence: String) {
    val p = look
    resetStatus()
    hideSuggestions()
    hideTakeRewrite()
    status.text = sentence
    status.setTextColor(p.text)
    status.isClickable = true
    status.setOnClickListener { openPurchase() }
}

/** Open the purchase page. */
internal fun InmostIme.openPurchase() {
    // This starts from the input method service, not an activity, so the activity needs a new
    // task.
    startActivity(PurchaseActivity.intent(this).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * What the line says when nothing is happening: the free-week line when there is one,
 * otherwise the layout's status and the count of fixes.
 */
internal fun InmostIme.showResting() {
    resetStatus()
    // The free-week line wins, and returning here leaves the fix count off the bar.
    FreeWeek.line(trial.state(), FreeWords.of(this).left())?.let {
        status.text = it
        // Tapping the line opens the purchase page.
        status.isClickable = true
        status.setOnClickListener { openPurchase() }
        return
    }
    // The layout's status is empty, so the count's separator would dangle in front.
    status.text = (KeyboardLayout.bar(style, field).status +
        CorrectionRules.statusSuffix(corrections.count())).removePrefix(" · ")
    // With no fixes there is no panel to open, so the line stays untappable.
    if (corrections.count() > 0) {
        status.isClickable = true
        status.setOnClickListener { toggleFixes() }
    }
}

/** Open the fixes panel, or close it. */
internal fun InmostIme.toggleFixes() {
    if (stripShowing == Strip.FIXES) {
        // Closing puts back the resting line and the completions the panel replaced.
        hideFixes()
        showResting()
        showCompletions()
    } else {
        showFixes()
    }
}

/**
 * Remove one fix from the panel and keep the rest open.
 *
 * When the last is gone the panel closes to the bar it was opened from.
 */
internal fun InmostIme.forgetCorrection(wrong: String) {
    if (!learnable) return

    val removed = corrections.forget(wrong)
    Log.i(TAG, "forgot fix \"$wrong\": $removed")

    // Removing the last fix closes the panel the same way the toggle does.
    if (corrections.fixes().isEmpty()) {
        hideFixes()
        showResting()
        showCompletions()
        return
    }

    // The panel stays; the bar reports the new count.
    showFixes()
    // Set directly rather than through showResting, which could put the free-week line here
    // instead of the count.
    status.text = (KeyboardLayout.bar(style, field).status +
        CorrectionRules.statusSuffix(corrections.count())).removePrefix(" · ")
}

/** Show the rewriting line while a rewrite is being generated. */
internal fun InmostIme.showRewriting() = rewritingLine(BAR_REWRITING)

/** Tapping the line skips the rewrite. */
private fun InmostIme.rewritingLine(said: String) {
    val p = look
    status.text = said
    status.setTextColor(p.muted)
    status.background = keyBackground(p.surface, p.stroke)
    status.isClickable = true
    // Every rewrite line is tappable and skips the rewrite.
    status.setOnClickListener { skipRewrite() }
}
