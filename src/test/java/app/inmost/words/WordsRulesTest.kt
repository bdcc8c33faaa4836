/*
 * Checks that a WordsDocument survives write and parse, and that non-JSON text and a wrong format
 * raise WordsError with distinct codes. A fix with an unknown match kind is dropped while the rest
 * are kept. Two further tests cover profanity in the bundled word list and how WordsApply rewrites
 * text.
 */
package app.inmost.words

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WordsRulesTest {
    @Test
    fun theDocumentRoundTripsAndRefusesOtherText() {
        val document = WordsDocument.EMPTY
            .withFixes(listOf(Fix("teh", "the"), Fix("(\\d+) pc", "$1%", FixMatch.REGEX)))
            .withWords(listOf(Word("Inmost", 3)))
        val back = WordsDocument.parse(document.write())
        assertEquals(document.fixes, back.fixes)
        assertEquals(document.words, back.words)
        // Tab-separated text is not JSON and gives "not_json"; JSON naming another format gives
        // "format".
        assertEquals("not_json", assertThrows(WordsError::class.java) { WordsDocument.parse("teh\tthe") }.code)
        assertEquals("format", assertThrows(WordsError::class.java) { WordsDocument.parse("{\"format\":\"x\"}") }.code)
        val unknown = "{\"format\":\"inmost.words\",\"fixes\":[{\"heard\":\"a\",\"replace\":\"b\",\"match\":\"fuzzy\"},{\"heard\":\"c\",\"replace\":\"d\"}]}"
        // The "fuzzy" fix is dropped without failing the parse, and a fix with no match kind
        // equals Fix("c", "d") built with the default.
        assertEquals(listOf(Fix("c", "d")), WordsDocument.parse(unknown).fixes)
    }

    @Test
    fun theWordListHoldsNoSlurOrProfanity() {
        val words = WordList.of(RuntimeEnvironment.getApplication())!!
        assertTrue(listOf("shit", "fuck", "bitch", "hell").none(words::isWord) && words.isWord("need"))
    }

    @Test
    fun fixesReplaceWholeWordsInOrder() {
        val document = WordsDocument.EMPTY.withFixes(listOf(
            Fix("new york", "New York"), Fix("dont", "don't"), Fix("(\\d+) pc", "$1%", FixMatch.REGEX), Fix("(", "x", FixMatch.REGEX),
        ))
        // "Dont" matches regardless of case, and "new  york" matches despite its double space.
        // "dontt" is left alone because it is not the whole word, and "5 pc" becomes "5%" through
        // $1. The unparseable pattern "(" neither throws nor inserts "x".
        assertEquals("I don't love New York, dontt 5% of it", WordsApply.apply(document, "I Dont love new  york, dontt 5 pc of it"))
    }
}
