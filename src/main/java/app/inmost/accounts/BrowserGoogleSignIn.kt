package app.inmost.accounts

/**
 * Begins a Google sign-in: listens for the answer, opens the sign-in page in a
 * browser, and waits for the answer to come back.
 */
class BrowserGoogleSignIn(private val browser: Browser) : GoogleFlow {

    override fun signIn(onAttempt: (GoogleAttempt) -> Unit): GoogleAnswer {
        // Listening first, so the page can name where to send the answer.
        val attempt = GoogleSignIn.listen()
            ?: return GoogleAnswer.Refused("The sign-in did not come back to this phone.")

        try {
            // Named before anything opens.
            onAttempt(attempt)

            // The page is given this listener's port and state, so the answer comes back here and
            // can be matched.
            if (!browser.open(GoogleSignIn.pageUrl(attempt.port, attempt.state))) {
                return GoogleAnswer.Refused("No browser would open, so Google cannot sign this phone in.")
            }

            // Null when the wait timed out or the attempt was closed first.
            val handback = attempt.await()
                ?: return GoogleAnswer.Refused("The browser did not finish the sign-in.")

            val token = handback.token
            val expiresAt = handback.expiresAt
            // A session needs both token and expiry; otherwise the handback's sentence is shown.
            return if (handback.isSession && token != null && expiresAt != null) {
                GoogleAnswer.Session(token, expiresAt)
            } else {
                GoogleAnswer.Refused(handback.sentence(Way.Google))
            }
        } finally {
            // Runs on every exit, including the early refusals above.
            attempt.close()
        }
    }
}
