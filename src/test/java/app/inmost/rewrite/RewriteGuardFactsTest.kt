/*
 * Checks RewriteStyleGuard.verdict against what was heard. An answer that keeps the numbers,
 * promises, negation and spoken addresses comes back as Verdict.Text, spoken and written forms
 * counting as equal. Any other answer comes back as Verdict.Refused, whose refusal sentence names
 * what changed. The cases use the reword, fewerWords and sameWords guards.
 */
package app.inmost.rewrite

import app.inmost.rewrite.RewriteStyle.Guard
import app.inmost.rewrite.RewriteStyleGuard.Verdict
import org.junit.Assert.assertEquals
import org.junit.Test

class RewriteGuardFactsTest {

    private fun judged(answer: String, heard: String, guard: Guard) = RewriteStyleGuard.verdict(answer, heard, guard)

    @Test
    fun theGuardsKeepNumbersPromisesDenialsAndSpokenAddresses() {
        val heard = "I'll pay three hundred and five dollars on the fifth of May"
        // "three hundred and five" is read as 305 and "fifth" as 5th, so the figures agree, while
        // 350 is refused as a dropped number.
        assertEquals(Verdict.Text("I will pay 305 dollars on the 5th of May."),
            judged("I will pay 305 dollars on the 5th of May.", heard, Guard.reword))
        assertEquals("dropped a number",
            (judged("I will pay 350 dollars on the 5th of May.", heard, Guard.reword) as Verdict.Refused).refusal.sentence)
        assertEquals("dropped a promise",
            (judged("I pay three hundred and five dollars on the fifth of May", heard, Guard.fewerWords) as Verdict.Refused).refusal.sentence)
        // Turning "can" into "can't" is refused as a change of negation.
        assertEquals("negation none -> not",
            (judged("We can't come on Friday.", "we can come on friday", Guard.sameWords) as Verdict.Refused).refusal.sentence)
        // A contraction matches its spelled-out form, and "sam at example dot com" matches the
        // written address.
        assertEquals(Verdict.Text("He's coming at five."), judged("He's coming at five.", "he is coming at five", Guard.reword))
        assertEquals(Verdict.Text("Mail me at sam@example.com."),
            judged("Mail me at sam@example.com.", "mail me at sam at example dot com", Guard.sameWords))
    }
}
