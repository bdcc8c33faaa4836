package app.inmost.accounts

/** Where a Google sign-in ended: a session, or a sentence to show. */
sealed interface GoogleAnswer {
    /**
     * Built only when the handback names a session and carries both token and expiry.
     */
    data class Session(val token: String, val expiresAt: String) : GoogleAnswer
    data class Refused(val sentence: String) : GoogleAnswer
}
