package app.inmost.keyboard

import android.content.Intent
import android.os.SystemClock
import android.text.TextUtils
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView

import app.inmost.dictation.TakeTiming
import app.inmost.dictation.TakeTimings
import app.inmost.rewrite.RewriteStage
import app.inmost.rewrite.RewriteStep
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SettingsPage

/**
 * The rewrite over a take: holds the take and its row, and builds the
 * rewrite stage lazily off [step].
 */
class TakeRewrite(private val ime: InmostIme) {
    /** The bar's sentence about a revision, such as [ALREADY]. */
    var row: String? = null

    /**
     * The rewrite's model, chosen once on first use: [stepOverride] if set,
     * otherwise the one for this context.
     */
    val step: RewriteStep by lazy { stepOverride ?: RewriteStep.forContext(ime.applicationContext) }

    /** A model to use instead of the context's; read once, when [step] is first used. */
    var stepOverride: RewriteStep? = null

    /** The take being revised. */
    var take: String? = null

    /** When the revise started, for the take's rewrite time. */
    var startedAt = 0L

    /**
     * Building the stage reads step, which fixes stepOverride for good: set the override before
     * the first revise. Work from the stage is posted to the main handler.
     */
    private val revision = lazy { RewriteStage(step,
            { text, span -> ime.replaceTakeInField(text, span) },
            { work -> ime.mainHandler.post { work() } }) }

    /** Whether the stage has been built; reading this does not build it. */
    val started: Boolean get() = revision.isInitialized()
    val revise: RewriteStage get() = revision.value

    companion object {
        const val ALREADY = "Already as said"
        const val LABEL = "Rewrite"
        const val NEEDS_MODEL = "Rewrite needs a model"

        /** The take to revise: null unless learnable, not blank, and at the end of [fieldBefore]. */
        fun of(fieldBefore: String?, take: String?, learnable: Boolean): String? {
            if (!learnable) return null
            // A blank take counts as none.
            val held = take?.ifBlank { null } ?: return null
            // A plain suffix test, not a word match: "noon" matches a field ending "afternoon",
            // while "you" in "see you soon" gives null.
            return if (fieldBefore != null && fieldBefore.endsWith(held)) held else null
        }
    }
}

/*
 * The rewrite offered just after a take lands, answering over every word of that take rather than
 * the one word before the cursor.
 */

/**
 * Show the rewrite chip over what was just dictated, or only keep the strip clean when there is no
 * take to offer or the feature is switched off.
 *
 * With no model installed the chip becomes a prompt that opens the Rewrite model page.
 */
fun InmostIme.showTakeRewrite(take: String) {
    // No row, or the step switched off, still clears the strip so a chip from an earlier take does
    // not linger.
    val row = TakeRewrite.of(fieldBefore(take.length), take, learnable)
    if (row == null || !takeRewrite.step.switchedOn()) {
        hideTakeRewrite(); return
    }
    val look = look
    val btn = TextView(this).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        gravity = Gravity.CENTER
        setPadding(dp(14), dp(8), dp(14), dp(8))
        maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        layoutParams = chipParams()
    }
    if (takeRewrite.step.on()) {
        btn.text = TakeRewrite.LABEL
        btn.setTextColor(look.suggestionText)
        btn.contentDescription = "Rewrite the words that just landed"
        btn.setOnClickListener { reviseTake(row) }
    } else if (takeRewrite.step.installed()) {
        // The model is installed but not on yet, so there is no entry to offer.
        hideTakeRewrite(); return
    } else {
        btn.text = TakeRewrite.NEEDS_MODEL
        btn.setTextColor(look.muted)
        btn.contentDescription = "Rewrite needs a model. Opens Rewrite model"
        btn.setOnClickListener { openRewriteModels() }
    }
    // The row is set only once a chip is shown; every early return leaves it null through
    // hideTakeRewrite.
    takeRewrite.row = row
    showStrip(Strip.REWRITE, listOf(btn))
}

/** Clear the rewrite entry point, and forget what it stood next to. */
fun InmostIme.hideTakeRewrite() {
    clearStrip(Strip.REWRITE)
    takeRewrite.row = null
}

/** Run the revise prompt over the take's own words. */
fun InmostIme.reviseTake(take: String) {
    // The take is kept before hiding, since hiding clears only the row and the answer later
    // replaces this take.
    takeRewrite.take = take
    hideTakeRewrite()
    // If the revise does not start, the take is forgotten so no later answer can replace it, and
    // the chip comes back.
    if (!takeRewrite.revise.start(take)) { takeRewrite.take = null; showTakeRewrite(take); return }
    takeRewrite.startedAt = SystemClock.elapsedRealtime()
    showRewriting()
    Log.i(TAG, "revise: the take's own words, " + take.length + " chars")
}

/**
 * Put a settled rewrite back where the take is.
 *
 * The take is swapped for the rewrite as one edit, so undo brings the take back rather than taking
 * two presses. A non-null [sentence] is logged along with the length of [text].
 */
fun InmostIme.replaceTakeInField(text: String, sentence: String?) {
    val take = takeRewrite.take ?: return
    TakeTimings.mark(TakeTiming.Stage.REWRITE, SystemClock.elapsedRealtime() - takeRewrite.startedAt)
    // Cleared first so an answer is applied at most once; a second call stops at the line above.
    takeRewrite.take = null
    if (sentence != null) Log.i(TAG, sentence + ": chars=" + text.length)
    val beforeCursor = fieldBefore(take.length)
    val landed = beforeCursor != null && beforeCursor.endsWith(take)
    if (text == take && sentence == null && landed) {
        // The answer is the take unchanged and the take is still in the field. Say so rather
        // than resting silently; that reads as the tap having done nothing.
        Log.i(TAG, "revise: the answer is the take's own words, so nothing changed")
        resetStatus()
        showStatusContent(TakeRewrite.ALREADY)
        hideTakeRewrite()
        return
    }
    // Replacing a take the field no longer ends with is deleting from under the user.
    val target = if (text != take && landed) currentInputConnection else null
    if (target != null) {
        target.beginBatchEdit()
        // Counted in code points to match the call: "ok 👍" has length 5 but 4 code points.
        target.deleteSurroundingTextInCodePoints(take.codePointCount(0, take.length), 0)
        // Resync from the field rather than updating by hand.
        tail.reset(fieldBefore(32))
        insert(text)
        target.endBatchEdit()
        watchLanded()
        resetStatus()
        showInserted(text)
        hideTakeRewrite()
    } else {
        if (text != take) Log.i(TAG, "revise: the field no longer ends with the take, so the answer is dropped")
        // Put the entry point back rather than resting on an empty field; the take is still
        // the thing to rewrite.
        showResting()
        showTakeRewrite(take)
    }
}

/** Open the Rewrite model settings page. */
fun InmostIme.openRewriteModels() {
    // Android requires this flag when the starting context is not an activity.
    startActivity(
        SettingsActivity.intent(this, SettingsPage.RewriteModel)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    )
}
