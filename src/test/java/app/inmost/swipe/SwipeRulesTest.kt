/*
 * Simulates a finger swiping across a full text keyboard and checks that the resulting trail is
 * resampled into unit-range points and decodes back to the spelled word. It also checks next-word
 * prediction and reranking with the bundled model. All gestures share the rows, boxes and letters
 * fields. The same 1080 and 130 sizes are passed to KeyboardLayout.boxes, SwipeTrail.of and
 * SwipeTrail.layout alike.
 */
package app.inmost.swipe

import app.inmost.keyboard.FieldKind
import app.inmost.keyboard.KeyboardLayout
import app.inmost.keyboard.LayoutStyle
import app.inmost.nextword.NextWord
import app.inmost.nextword.NeuralNextWord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SwipeRulesTest {
    private val rows = KeyboardLayout.rows(LayoutStyle.FULL, FieldKind.TEXT)
    private val boxes = KeyboardLayout.boxes(rows, 1080f, 130f)
    /**
     * Maps each letter to its key box; getValue throws for a character that has no letter key, so
     * drawn only accepts words made of keyboard letters.
     */
    private val letters = KeyboardLayout.letterBoxes(rows.flatten(), boxes)

    /** A finger drawn straight from key to key through [word]'s letters. */
    private fun drawn(word: String) = SwipeGesture(object : KeyGeometry {
        override fun letterAt(x: Float, y: Float) = KeyboardLayout.letterAt(rows.flatten(), boxes, x, y)
    }).apply {
        val at = word.map { letters.getValue(it) }
        start(word.take(1), at[0].centerX, at[0].centerY)
        // Each pair of neighbouring letters gets 10 evenly spaced moves, the tenth landing exactly
        // on the next key's centre, so "hello" gives 4 pairs and 40 moves after the start point;
        // for the "ll" pair all 10 moves stay on one spot.
        for ((a, b) in at.zipWithNext()) for (i in 1..10) {
            move(a.centerX + (b.centerX - a.centerX) * i / 10, a.centerY + (b.centerY - a.centerY) * i / 10)
        }
    }

    @Test
    fun aTrailDecodesTheWordItsKeysSpellAndALoneKeyWordIsScoredToo() {
        val gesture = drawn("hello")
        // The trail always holds SwipeTrail.POINTS points, however many moves were drawn, and !!
        // fails the test if of returns null.
        val trail = SwipeTrail.of(gesture, 1080f, 130f, 400)!!
        assertEquals(SwipeTrail.POINTS, trail.size)
        assertTrue((0 until trail.size).all { trail.x(it) in 0f..1f && trail.y(it) in 0f..1f })
        val words = Swipe.Dictionary(listOf("hello", "hell", "halo", "hole", "jello", "help"))
        // The single letter "o" goes in as extra beside the dictionary; the assertion only
        // requires "hello" to outrank close paths such as "jello", "hell" and "help".
        val decoded = words.candidatesByPath(trail, gesture.path, SwipeTrail.layout(letters, 1080f, 130f), extra = listOf("o"))
        assertEquals("hello", decoded.first().word)
    }

    @Test
    fun theShippedModelKnowsNothingSoItPredictsTheCommonestAndChoosesNoneButMarksTheUsed() {
        val model = NeuralNextWord.of(RuntimeEnvironment.getApplication())!!
        // The expected predictions are vocabulary entries 1, 2 and 3, skipping entry 0, and the
        // context "see you" does not change them.
        assertEquals(model.vocabulary().subList(1, 4), model.predict("see you", 3))
        val ranked = NextWord.rerank(model, "you and", listOf(Swipe.Candidate("your", 1.0), Swipe.Candidate("you", 1.0)))
        assertEquals(listOf("your", "you"), ranked.map { it.word })
        // Both candidates keep their input order, none is marked chosen, and only "you" carries
        // the used mark.
        assertTrue(ranked.none { it.chosen } && ranked.single { it.word == "you" }.used)
    }
}
