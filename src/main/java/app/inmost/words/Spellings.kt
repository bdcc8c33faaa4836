package app.inmost.words

import app.inmost.settings.AppPrefs

/**
 * Every spelling the user means on purpose — their learned words first,
 * then the replacements from their corrections, without duplicates.
 */
object Spellings {
    fun of(prefs: AppPrefs): List<String> {
        // Only words() is read below, so this known-word check never runs here.
        val lexicon = PersonalLexicon(prefs) { WordList.ready()?.isWord(it) == true }
        val replaced = CorrectionStore(prefs).fixes().map { it.replace }
        return (lexicon.words() + replaced).distinct()
    }
}
