package app.inmost.accounts

/** Where an Apple sign-in ended: a session, or a sentence to show. */
sealed interface AppleAnswer {
    /**
     * Built only when the handback names a session and carries both token and expiry.
     */
    data class Session(val token: String, val expiresAt: String) : AppleAnswer
    data class Refused(val sentence: String) : AppleAnswer
}
