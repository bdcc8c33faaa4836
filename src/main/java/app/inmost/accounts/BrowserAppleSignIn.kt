package app.inmost.accounts

/**
 * Begins an Apple sign-in: asks the accounts service where to start, opens that
 * page in a browser, and waits for the answer to come back through
 * [AppleHandbackActivity].
 */
class BrowserAppleSignIn(
    private val client: AccountsClient,
    private val browser: Browser,
) : AppleFlow {

    override fun signIn(onAttempt: (AppleAttempt) -> Unit): AppleAnswer {
        // A refused start returns here, before any attempt is registered or opened.
        val start = when (val answer = client.appleStart()) {
            is AccountsClient.Answer.Failed -> return AppleAnswer.Refused(answer.failure.sentence())
            is AccountsClient.Answer.Ok -> answer.value
        }

        val attempt = AppleAttempt(start.state)
        // Registered before the browser opens, so even an answer that arrives at once finds this
        // attempt.
        AppleSignIn.waitingOn(attempt)

        try {
            // Named before anything opens.
            onAttempt(attempt)

            if (!browser.open(start.url)) {
                return AppleAnswer.Refused(AppleSignIn.NO_BROWSER)
            }

            // Null when the wait timed out or the attempt was closed before an answer came.
            val handback = attempt.await() ?: return AppleAnswer.Refused(AppleSignIn.NOT_FINISHED)

            val token = handback.token
            val expiresAt = handback.expiresAt
            // A session needs the handback to say so and to carry both token and expiry; anything
            // else shows the handback's own sentence.
            return if (handback.isSession && token != null && expiresAt != null) {
                AppleAnswer.Session(token, expiresAt)
            } else {
                AppleAnswer.Refused(handback.sentence(Way.Apple))
            }
        } finally {
            // Nothing is waited on once this is over, however the wait ended.
            AppleSignIn.finished(attempt)
            attempt.close()
        }
    }
}
