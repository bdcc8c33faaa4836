package app.inmost.keyboard

import app.inmost.nextword.FrequencyPrior
import app.inmost.swipe.Swipe
import app.inmost.text.Apostrophe
import app.inmost.words.PersonalLexicon

import kotlin.math.min

/**
 * The corrections offered for a word that is already in the field: learned words and dictionary
 * words near it, cased like what was typed.
 */
internal object TypedCorrections {

    /** Most corrections offered at once. */
    const val MOST = 3

    /** Shortest typed word that [offered] looks at. */
    const val SHORTEST = 3

    /** Shortest word that [corrections] looks at. */
    const val TAPPED = 2

    /**
     * The corrections for [word], which is already in the field.
     *
     * Learned words come first, then dictionary words near it, then [also]; never a version of the
     * word itself.
     */
    fun corrections(word: String, dictionary: Swipe.Dictionary?, lexicon: PersonalLexicon, prior: FrequencyPrior, also: List<String> = emptyList()): List<String> =
        ranked(word.trim(), dictionary, lexicon.words(), prior, TAPPED, also)

    /**
     * Corrections for [typed] when it seems not to be a word: none without a dictionary, when it is
     * shorter than [SHORTEST], in the dictionary, or already learned.
     */
    fun offered(typed: String, dictionary: Swipe.Dictionary?, lexicon: PersonalLexicon, prior: FrequencyPrior): List<String> {
        val word = typed.trim()
        if (dictionary == null || word.length < SHORTEST) return emptyList()
        // A dictionary word is taken as correct and gets no corrections.
        if (dictionary.isWord(word)) return emptyList()
        val mine = lexicon.words()
        // A learned spelling, compared with Apostrophe.same, counts as a word and gets no
        // corrections.
        if (mine.any { skin -> Apostrophe.same(skin, word) }) return emptyList()
        return ranked(word, dictionary, mine, prior, SHORTEST)
    }

    private fun ranked(word: String, dictionary: Swipe.Dictionary?, mine: List<String>, prior: FrequencyPrior, shortest: Int, also: List<String> = emptyList()): List<String> {
        // Through corrections the floor is TAPPED, so a one-letter word gets none.
        if (word.length < shortest) return emptyList()
        // A candidate must be at least as long as the word, up to three letters.
        val need = min(word.length, 3)
        val learned = mine.filter { it.length >= need && Slips.plausible(word, it) }
        val nearby = dictionary?.let { engine -> engine.near(word).filter { it.length >= need && Slips.plausible(word, it) } }.orEmpty()
        // Dictionary words are ordered by the prior's penalty.
        val ranked = nearby.map { word -> Swipe.Candidate(word, prior.penalty(word)) }.sortedWith(Swipe.byCost)
        // Learned words lead, then the dictionary's, then [also]; repeats are dropped ignoring case.
        return (learned + ranked.map { it.word } + also)
            .distinctBy { it.lowercase() }
            .filterNot { Apostrophe.same(it, word) }
            .take(MOST)
            .map { cased(it, word) }
    }

    /**
     * How a correction must read against what was typed: all capitals when the typed letters are,
     * a leading capital when the typed word has one, as it is otherwise.
     */
    private fun cased(word: String, typed: String): String {
        val letters = typed.filter(Char::isLetter)
        // More than one letter is needed, so a lone capital like "I" gives only a leading capital,
        // while "TEH" gives all capitals.
        if (letters.length > 1 && letters.all(Char::isUpperCase)) return word.uppercase()
        if (typed.firstOrNull()?.isUpperCase() == true && word.isNotEmpty())
            return word[0].uppercaseChar() + word.substring(1)
        return word
    }
}
