package app.inmost.accounts

import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64

/**
 * The part of signing in with Google that can be reasoned about without a phone.
 *
 * This is the loopback route: the handback comes back over a port on this phone.
 */
object GoogleSignIn {

    const val PAGE = "https://inmost.example/google"

    /** The path on this phone that an attempt arrives at. */
    const val LANDING = "/inmost-account"

    /** Where the landing page POSTs the fragment it found. */
    const val CLAIM = "$LANDING/claim"

    // An empty host name resolves to the loopback address.
    private const val LOOPBACK = ""
    private const val BACKLOG = 8
    const val REQUEST_MS = 10_000
    const val STATE_BYTES = 32

    /** The largest claim body that is read. */
    const val MAX_CLAIM_BYTES = 64 * 1024

    const val NO_BROWSER = "No browser would open, so Google cannot sign this phone in."
    const val NO_PORT = "The sign-in did not come back to this phone."
    const val NOT_FINISHED = "The browser did not finish the sign-in."
    const val NOTHING_HERE = "Finish the sign-in in the tab that opened."
    const val WRONG_STATE = "That answer was not for this sign-in."
    const val SIGNING_IN = "Signing this phone in..."

    /**
     * Opens the door a sign-in comes back in, or returns null if it will not open.
     *
     * The socket is bound to the loopback address alone, and the check that does
     * the work is the unguessable [GoogleAttempt.state].
     *
     * A failure to bind is answered in the same voice as a sign-in that never came
     * back, because to the person waiting they are the same thing.
     */
    fun listen(): GoogleAttempt? = try {
        GoogleAttempt(
            socket = ServerSocket(0, BACKLOG, InetAddress.getByName(LOOPBACK)),
            state = state(),
        )
    } catch (e: IOException) {
        null
    }

    /** Random, and long enough that a stranger's page cannot be handed anything. */
    fun state(): String {
        val bytes = ByteArray(STATE_BYTES)
        SecureRandom().nextBytes(bytes)
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    }

    /**
     * The address this sign-in opens, carrying where to come back to and the state
     * that says it was not started elsewhere, both of them in the query.
     */
    fun pageUrl(port: Int, state: String): String =
        "$PAGE?port=$port&state=$state"
}
