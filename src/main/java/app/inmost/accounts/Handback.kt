/*
 * Turns the text after a '#' into a Handback and turns its error code into one sentence for the
 * screen. GoogleAttempt passes a claim body here with a '#' put in front, so a body and a full
 * address both parse the same way. Pairs are split on '&' and values are URL-decoded. isSession
 * and sentence then read only the fields that were parsed.
 */
package app.inmost.accounts

import java.net.URLDecoder
import java.nio.charset.StandardCharsets

/**
 * What came back from a sign-in, read from the fragment of the address it returned to.
 */
data class Handback(
    val token: String?,
    val expiresAt: String?,
    val state: String?,
    val error: String?,
) {
    /**
     * True if a session came back and no error did.
     */
    val isSession: Boolean
        get() = !token.isNullOrEmpty() && error == null

    /**
     * One short sentence for the screen, and the only part of this that the
     * person is meant to see.
     */
    fun sentence(way: Way): String =
        if (way == Way.Apple) appleSentence() else googleSentence()

    /**
     * A missing error and an unknown code both get the same generic sentence, so a new server code
     * still shows something readable.
     */
    private fun googleSentence(): String = when (error) {
        null -> "Google did not finish signing this phone in. Try it again."
        GOOGLE_NOT_BUILT -> "Signing in with Google is not set up on our side yet."
        GOOGLE_UNREACHABLE -> "Google could not be reached just now. Try again."
        BAD_TOKEN -> "Google's answer was not one this app can accept."
        IDENTITY_TAKEN -> "That Google account belongs to another Inmost account."
        TOO_MANY_ACCOUNTS -> "That identity already holds its share of Inmost accounts."
        else -> "Google did not finish signing this phone in. Try it again."
    }

    /**
     * Four different codes share one sentence here, and only some codes have a wording of their
     * own.
     */
    private fun appleSentence(): String = when (error) {
        null -> "Apple did not finish signing this phone in. Try it again."
        NO_ID_TOKEN, APPLE_UNREACHABLE, APPLE_REFUSED, NO_CODE ->
            "Apple sign-in did not finish. Try again."

        CANCELED -> "Apple sign-in was canceled."
        IDENTITY_TAKEN -> "That Apple ID is already on another Inmost account."
        TOO_MANY_ACCOUNTS -> "That identity already holds its share of Inmost accounts."
        NOT_SWITCHED_ON -> "That sign-in is not switched on yet, so use another way in."
        BAD_TOKEN -> "That sign-in did not finish. Try again."

        else -> "Apple did not finish signing this phone in. Try it again."
    }

    /**
     * These are the values the error field is compared to. A code that is not listed falls through
     * to the generic sentence.
     */
    companion object {
        private const val NO_ID_TOKEN = "no_id_token"
        private const val APPLE_UNREACHABLE = "apple_unreachable"
        private const val GOOGLE_NOT_BUILT = "not_built"
        private const val GOOGLE_UNREACHABLE = "google_unreachable"
        private const val IDENTITY_TAKEN = "identity_taken"
        private const val TOO_MANY_ACCOUNTS = "too_many_accounts"
        private const val CANCELED = "user_cancelled_authorize"
        private const val APPLE_REFUSED = "apple_refused"
        private const val NOT_SWITCHED_ON = "bad_apple_key"
        private const val BAD_TOKEN = "bad_token"
        private const val NO_CODE = "no_code"

        /** Reads a handback from an address or its fragment alone. */
        fun read(urlOrFragment: String?): Handback {
            // Null or blank input gives an all-null Handback, so isSession is false and the
            // GoogleAttempt state check turns it away.
            if (urlOrFragment.isNullOrBlank()) return Handback(null, null, null, null)

            val values = buildMap {
                // If there is no '#', substringAfter returns the whole string, so
                // "token=a&state=s" parses the same as "#token=a&state=s".
                urlOrFragment.substringAfter('#').split('&').forEach { pair ->
                    val at = pair.indexOf('=')
                    // A pair with no '=' or with an empty key, such as "=x", is skipped. When a
                    // key repeats, the later put wins.
                    if (at > 0) {
                        val key = pair.substring(0, at)
                        // Only the value is decoded, so keys must match exactly.
                        val value = decode(pair.substring(at + 1))
                        // An empty value counts as nothing having come back.
                        if (value.isNotEmpty()) put(key, value)
                    }
                }
            }

            return Handback(
                token = values["token"],
                expiresAt = values["expires_at"],
                state = values["state"],
                error = values["error"],
            )
        }

        /**
         * URLDecoder turns '+' into a space. A malformed escape such as "%zz" throws, and then the
         * raw text is kept.
         */
        private fun decode(value: String): String = try {
            URLDecoder.decode(value, StandardCharsets.UTF_8.name())
        } catch (e: IllegalArgumentException) {
            value
        }
    }
}
