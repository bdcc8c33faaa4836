package app.inmost.accounts

/** A way of signing a phone in with Apple. */
fun interface AppleFlow {
    /**
     * Runs the sign-in to its end — a session, or a sentence to show.
     * [onAttempt] is handed the attempt before anything opens.
     */
    fun signIn(onAttempt: (AppleAttempt) -> Unit): AppleAnswer
}
