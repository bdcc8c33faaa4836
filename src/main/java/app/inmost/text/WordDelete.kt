package app.inmost.text

import android.icu.text.BreakIterator

object WordDelete {

    /** How many code points a word delete takes out of [before]: the whole stretch of whitespace
     *  at its end with the word just before it, or the word alone when no whitespace trails it. */
    fun count(before: CharSequence): Int {
        if (before.isEmpty()) return 0
        // Counts code points, not chars, so a surrogate pair counts once. `hi  ` gives 4: two
        // spaces, then two letters.
        var i = before.length
        var units = 0
        while (i > 0) {
            val codePoint = Character.codePointBefore(before, i)
            if (!Character.isWhitespace(codePoint)) break
            i -= Character.charCount(codePoint)
            units++
        }
        while (i > 0) {
            val codePoint = Character.codePointBefore(before, i)
            if (Character.isWhitespace(codePoint)) break
            i -= Character.charCount(codePoint)
            units++
        }
        return units
    }

    /** How many code points the last character of [before] takes: an emoji with its variation selector or
     *  joined parts is one character. One when [before] is empty, as a field that will not say it gives. */
    fun character(before: String): Int {
        val breaks = BreakIterator.getCharacterInstance().apply { setText(before); last() }
        return before.codePointCount(breaks.previous().coerceAtLeast(0), before.length).coerceAtLeast(1)
    }
}
