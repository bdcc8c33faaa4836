package app.inmost.accounts

/**
 * The loopback sign-in behind signing in with Google.
 */
fun interface GoogleFlow {

    /**
     * Runs one sign-in to its own end.
     *
     * Blocks while the sign-in runs, so it is not for the UI thread.
     *
     * [onAttempt] is told about each sign-in that actually starts.
     */
    fun signIn(onAttempt: (GoogleAttempt) -> Unit): GoogleAnswer
}
