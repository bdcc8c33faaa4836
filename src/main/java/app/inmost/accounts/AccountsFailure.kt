/*
 * Turns a failed server reply into one code and a sentence to show the user. of reads the body's
 * error field first and falls back to the HTTP status. The constants cover the codes the client
 * itself produces. Because this is a data class, a failure built from "expired" equals EXPIRED.
 */
package app.inmost.accounts

/**
 * Why a server call did not succeed, as a code. "bad_answer" is this file's name for a body
 * that could not be read.
 */
data class AccountsFailure(val code: String) {

    /** True when the session behind the call is no longer valid. */
    val endsSession: Boolean get() = code == "expired"

    /**
     * Unknown codes get the same sentence as bad_answer.
     */
    fun sentence(): String = when (code) {
        "unreachable" -> "Inmost could not reach its server. Your dictation still works on this phone."
        "expired" -> "Your Inmost sign-in expired. Sign in again."
        "bad_answer" -> "Inmost could not finish that. Try again."
        "identity_taken" -> "That address is already on another Inmost account."
        "last_identity" -> "Add another way to sign in first, then this one can go."
        "bad_code" -> "That code did not work. Send a new one."
        "bad_email" -> "That address does not look right."
        "not_found" -> "Inmost could not find that."
        "too_many_codes" -> "Too many codes. Wait a few minutes."
        "too_many_accounts" -> "Too many new accounts from this connection. Try again tomorrow."
        "too_many_deletes" -> "Too many deletes just now. Try again in an hour."
        "email_failed" -> "Inmost could not send the email."
        "apple_not_configured" -> "That sign-in is not switched on yet, so use another way in."
        else -> "Inmost could not finish that. Try again."
    }

    companion object {
        val UNREACHABLE = AccountsFailure("unreachable")
        val EXPIRED = AccountsFailure("expired")
        val BAD_ANSWER = AccountsFailure("bad_answer")

        /**
         * A body code wins over the status: a 401 with error "bad_code" gives bad_code, a 401 with
         * no readable code gives EXPIRED, and a 500 with none gives BAD_ANSWER. no_session is
         * folded into EXPIRED so that endsSession catches it.
         */
        fun of(status: Int, body: String): AccountsFailure {
            val code = codeIn(body)
            return when {
                code == "no_session" || code == "expired" -> EXPIRED
                code != null -> AccountsFailure(code)
                status == 401 -> EXPIRED
                else -> BAD_ANSWER
            }
        }
    }
}
