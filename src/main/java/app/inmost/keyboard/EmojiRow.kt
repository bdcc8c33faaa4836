/*
 * Builds the emoji group strip that takes the place of the regular strip: one glyph per group, the
 * selected one recoloured, then a pager at the right. A group tap calls showEmojiGroup, and the
 * arrows call flipEmojiPage with -1 or 1. The pager reads the page count of the current emojiGroup
 * from the shared EmojiSet and shows emojiPage, which is zero-based.
 */
package app.inmost.keyboard

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

private const val GROUP_FACE_DP = 20f
private const val ARROW_SP = 18f
private const val COUNT_SP = 11f
private const val PAGER_WEIGHT = 2f

internal fun InmostIme.showEmojiGroups() {
    val out = emojiGroupRow ?: return
    // Nothing is drawn until the strip has been built, and a missing row also returns early.
    if (!stripBuilt) return
    val pal = look
    out.removeAllViews()
    for (group in EmojiGroup.entries) {
        val active = group == emojiGroup
        out.addView(
            GlyphView(this).apply {
                glyph = group.face
                glyphDp = GROUP_FACE_DP
                contentDescription = group.spoken
                setTextColor(if (active) pal.cyan else pal.keyText)
                if (active) recolor(this, pal.accentBg, pal.stroke)
                setOnClickListener { showEmojiGroup(group) }
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
        )
    }
    // With seven groups at weight 1 and the pager at 2, the pager takes 2/9 of the width.
    out.addView(pager(), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, PAGER_WEIGHT))
    // The state flag is set first, then the regular strip is emptied and hidden, and only then is
    // this row shown.
    stripShowing = Strip.EMOJI
    // Hide the regular strip
    stripRow.removeAllViews()
    strip.visibility = View.INVISIBLE
    showStatusLine(false)
    out.visibility = View.VISIBLE
}

/** Page controls at the right of the group strip: previous, page count, next. */
private fun InmostIme.pager(): LinearLayout {
    val pages = EmojiSet.of(this).pages(emojiGroup)
    val pal = look
    return LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        addView(arrow("‹", PREVIOUS_PAGE) { flipEmojiPage(-1) })
        addView(
            TextView(context).apply {
                // An emojiPage of 0 with 3 pages shows "1/3".
                text = "${emojiPage + 1}/$pages"; setTextSize(TypedValue.COMPLEX_UNIT_SP, COUNT_SP)
                setTextColor(pal.cyan); gravity = Gravity.CENTER; maxLines = 1
                contentDescription = "Page ${emojiPage + 1} of $pages"
            },
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f),
        )
        addView(arrow("›", NEXT_PAGE) { flipEmojiPage(1) })
    }
}

private fun InmostIme.arrow(mark: String, says: String, press: () -> Unit) = TextView(this).apply {
    text = mark; setTextSize(TypedValue.COMPLEX_UNIT_SP, ARROW_SP); setTextColor(look.keyText)
    gravity = Gravity.CENTER; maxLines = 1; contentDescription = says
    setOnClickListener { press() }
    // The params are set here because the pager adds the arrows without passing params.
    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
}

private const val PREVIOUS_PAGE = "Previous page"

private const val NEXT_PAGE = "Next page"
