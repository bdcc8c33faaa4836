package app.inmost.keyboard

import android.util.TypedValue
import android.view.Gravity
import android.widget.TextView
import app.inmost.nextword.FrequencyPrior
import app.inmost.nextword.NextWord
import app.inmost.nextword.Words
import app.inmost.text.Capitals
import app.inmost.words.WordList

/*
 * The word strip: completions while a word is typed, corrections for a word the caret sits in,
 * next words after a space, and the learned fixes panel.
 */

/** The partial word before the caret, read off the field: the field itself holds it. */
internal class WordBuffer(private val before: () -> String?) {
    val word: String get() = before().orEmpty().takeLastWhile { it.isLetter() || it in WORD_MARKS }

    /** Nothing is held apart from the field, so a word taken out of the field is already gone. */
    fun clear() = Unit

    private companion object {
        const val WORD_MARKS = "'’-"
    }
}

/** [word] as a swipe types it under [shift]: the pronoun I always capital. */
internal fun swipedWord(word: String, shift: Shift): String = Capitals.pronoun(word) ?: Capitals.cased(word, shift)

/**
 * Fills the strip for where the caret is: in a word, corrections for it; at the end of a word,
 * learned and known words it starts (and corrections when it is no word); after a space, the
 * words likely next, or in [SuggestionMode.CORRECTIONS] corrections for the word just ended.
 * Nothing where learning is off; a panel opened on purpose (accents, fixes, rewrite, emoji) stays.
 */
internal fun InmostIme.showCompletions() {
    if (stripShowing != Strip.NONE && stripShowing != Strip.WORDS) return
    val before = fieldBefore(Words.TAIL).orEmpty()
    val at = SuggestionRow.wordAt(before, currentInputConnection?.getTextAfterCursor(Words.TAIL, 0)?.toString().orEmpty())
    val count = prefs.suggestionCount
    val model = NextWord.model
    val dictionary = WordList.ready()
    val prior = FrequencyPrior.ready()
    val chips = when {
        !learnable -> emptyList()
        at == null && SuggestionMode.byId(prefs.suggestionWhat) == SuggestionMode.CORRECTIONS -> {
            // The word just ended, its span reaching the caret over what ended it, which a tap keeps.
            val gap = before.takeLastWhile { !it.isLetterOrDigit() }
            val ended = SuggestionRow.wordAt(before.dropLast(gap.length), "")?.let { it.copy(start = it.start - gap.length) }
            if (ended == null) emptyList() else TypedCorrections.corrections(ended.word, dictionary, lexicon, prior)
                .map { wordChip(it) { replaceWordAt(ended, it + gap) } }
        }
        at == null -> SuggestionRow.next(SuggestionMode.byId(prefs.suggestionWhat), learnable, "",
            if (SuggestionStrip.asksModel(before)) model.predict(before, count) else emptyList())
            .map { wordChip(it) { acceptSuggestion(it) } }
        at.end > 0 -> TypedCorrections.corrections(at.word, dictionary, lexicon, prior)
            .map { wordChip(it) { replaceWordAt(at, it) } }
        else -> {
            val typed = at.word.lowercase()
            val known = model.vocabulary().filter { it.startsWith(typed) && it != typed }
            SuggestionStrip.merge(
                lexicon.suggest(at.word, count) + TypedCorrections.offered(at.word, dictionary, lexicon, prior),
                model.rank(before.dropLast(at.word.length), known, count).ifEmpty { known }, count,
            ).map { if (at.word.first().isUpperCase()) it.replaceFirstChar(Char::uppercaseChar) else it }
                .map { wordChip(it) { acceptSuggestion(it) } }
        }
    }
    if (chips.isEmpty()) hideSuggestions() else showStrip(Strip.WORDS, chips)
}

internal fun InmostIme.hideSuggestions() = clearStrip(Strip.WORDS)

/** The learned fixes, "heard → meant"; a tap forgets one, the last chip closes the panel. */
internal fun InmostIme.showFixes() = showStrip(
    Strip.FIXES,
    corrections.fixes().map { fix -> wordChip("${fix.heard} → ${fix.replace}", forgets = false) { forgetCorrection(fix.heard) } } +
        wordChip("Done", forgets = false) { toggleFixes() },
)

internal fun InmostIme.hideFixes() = clearStrip(Strip.FIXES)

/** The swiped word's alternatives; a tap puts one in its place. */
internal fun InmostIme.showSwipeAlternatives() {
    val others = swipeAlternatives.drop(1)
    if (others.isEmpty()) hideSuggestions()
    else showStrip(Strip.WORDS, others.map { wordChip(swipedWord(it.word, swipeShift)) { swipePicked(it.word) } })
}

/** A strip chip saying [text]; a long press on a word forgets it as a learned word. */
private fun InmostIme.wordChip(text: String, forgets: Boolean = true, onTap: () -> Unit) = TextView(this).apply {
    this.text = text
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
    setTextColor(look.suggestionText)
    gravity = Gravity.CENTER
    setPadding(dp(12), 0, dp(12), 0)
    maxLines = 1
    layoutParams = chipParams()
    setOnClickListener { onTap() }
    if (forgets) setOnLongClickListener { forgetWord(text); true }
}

/** Puts [word] in place of the word [span] the caret sits in. */
private fun InmostIme.replaceWordAt(span: WordSpan, word: String) {
    val ic = currentInputConnection ?: return
    ic.beginBatchEdit()
    ic.deleteSurroundingText(-span.start, span.end)
    ic.commitText(word, 1)
    ic.endBatchEdit()
    tail.reset(fieldBefore(Words.TAIL))
    hideSuggestions()
}
