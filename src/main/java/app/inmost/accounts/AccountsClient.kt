/*
 * Runs the account calls against the server. Each public method builds an AccountsCall from a
 * method, a path, an optional body and an optional session token, then sends it through the
 * transport. answer turns the reply into either a parsed Read or an Answer.Failed. Each method
 * then checks only the fields it needs, and a missing one turns a 2xx reply into BAD_ANSWER. The
 * client keeps no state between calls.
 */
package app.inmost.accounts

import app.inmost.cloud.Session
import org.json.JSONException
import org.json.JSONObject

/**
 * The account calls, over [AccountsTransport].
 *
 * A failure the server reports, or a reply that cannot be read, comes back as [Answer.Failed].
 */
class AccountsClient(private val transport: AccountsTransport = HttpAccountsTransport()) {

    /** A server answer, read only far enough to know whether it succeeded. */
    private class Read(val json: JSONObject, val token: String?, val expiresAt: Long?) {
        /**
         * True when either the "sent" or the "ok" flag is true; a missing or non-boolean flag
         * counts as false, so sendCode and deleteAccount treat a 2xx reply carrying neither as a
         * failure.
         */
        val sent: Boolean get() = json.optBoolean("sent", false) || json.optBoolean("ok", false)
    }

    /**
     * T is covariant, so Failed, an Answer<Nothing>, fits every Answer<T>; that is what lets each
     * when branch return a failed Answer<Read> unchanged as the method's own result.
     */
    sealed interface Answer<out T> {
        data class Ok<T>(val value: T) : Answer<T>
        data class Failed(val failure: AccountsFailure) : Answer<Nothing>
    }

    data class SignedIn(val session: Session, val account: Account)

    data class AppleStart(val url: String, val state: String)

    /** Ask for a code to be emailed to [email]. */
    fun sendCode(email: String): Answer<Unit> {
        /**
         * Trimming and lowercasing here, and the same in signIn, means stray spaces or capitals
         * still name one address.
         */
        val body = JSONObject().put("email", email.trim().lowercase()).toString()
        return when (val read = answer(transport.send(AccountsCall("POST", "/v1/accounts/email", body, null)))) {
            is Answer.Failed -> read
            is Answer.Ok -> if (read.value.sent) Answer.Ok(Unit) else Answer.Failed(AccountsFailure.BAD_ANSWER)
        }
    }

    /**
     * Redeem [code].
     *
     * [linking] is the session this sign-in adds to, when the phone is already signed in.
     */
    fun signIn(email: String, code: String, linking: Session? = null): Answer<SignedIn> {
        // The code is only trimmed, so its letter case is kept.
        val body = JSONObject()
            .put("email", email.trim().lowercase())
            .put("code", code.trim())
            .toString()
        return signedIn("/v1/accounts/email/code", body, linking)
    }

    /** Start an Apple round trip. */
    fun appleStart(): Answer<AppleStart> {
        return when (val read = answer(transport.send(AccountsCall("POST", "/v1/accounts/apple/start", "{}", null)))) {
            is Answer.Failed -> read
            is Answer.Ok -> {
                val url = string(read.value.json, "url")
                val state = string(read.value.json, "state")
                // Both url and state must be non-empty strings; if either is missing, the whole
                // start fails as BAD_ANSWER.
                if (url != null && state != null) Answer.Ok(AppleStart(url, state))
                else Answer.Failed(AccountsFailure.BAD_ANSWER)
            }
        }
    }

    /**
     * When linking is given, its token goes with the call; otherwise the call carries no token.
     */
    private fun signedIn(path: String, body: String, linking: Session?): Answer<SignedIn> =
        when (val read = answer(transport.send(AccountsCall("POST", path, body, linking?.token)))) {
            is Answer.Failed -> read
            is Answer.Ok -> {
                // A 2xx reply still fails unless it holds a non-empty token, an expires_at that
                // parses as an ISO-8601 instant, and an account object; an expiry that does not
                // parse reads as null here.
                val token = read.value.token ?: return Answer.Failed(AccountsFailure.BAD_ANSWER)
                val expiresAt = read.value.expiresAt ?: return Answer.Failed(AccountsFailure.BAD_ANSWER)
                val account = accountIn(read.value.json) ?: return Answer.Failed(AccountsFailure.BAD_ANSWER)
                Answer.Ok(SignedIn(Session(token, expiresAt), account))
            }
        }

    /** The live account, or the reason it would not read. */
    fun account(session: Session): Answer<Account> =
        when (val read = answer(transport.send(AccountsCall("GET", "/v1/accounts/me", null, session.token)))) {
            is Answer.Failed -> read
            is Answer.Ok -> accountIn(read.value.json)?.let { Answer.Ok(it) } ?: Answer.Failed(AccountsFailure.BAD_ANSWER)
        }

    /** Drop one sign-in way. The server refuses the last one. */
    fun removeIdentity(subject: String, session: Session): Answer<Account> {
        val body = JSONObject().put("subject", subject).toString()
        return when (val read = answer(transport.send(AccountsCall("POST", "/v1/accounts/unlink", body, session.token)))) {
            is Answer.Failed -> read
            is Answer.Ok -> accountIn(read.value.json)?.let { Answer.Ok(it) } ?: Answer.Failed(AccountsFailure.BAD_ANSWER)
        }
    }

    /** End this phone's sign-in. Best effort; the reply is not read. */
    fun signOut(session: Session) {
        // Neither a null reply nor an error status reaches the caller.
        transport.send(AccountsCall("POST", "/v1/accounts/signout", null, session.token))
    }

    /** Delete the server-side account. */
    fun deleteAccount(session: Session): Answer<Unit> =
        when (val read = answer(transport.send(AccountsCall("POST", "/v1/accounts/delete", null, session.token)))) {
            is Answer.Failed -> read
            is Answer.Ok -> if (read.value.sent) Answer.Ok(Unit) else Answer.Failed(AccountsFailure.BAD_ANSWER)
        }

    private fun answer(reply: AccountsReply?): Answer<Read> {
        if (reply == null) return Answer.Failed(AccountsFailure.UNREACHABLE)
        // Any status outside 200 to 299, such as 401 or 500, is classified by AccountsFailure.of
        // from the status and the body's error code.
        if (reply.status !in 200..299) return Answer.Failed(AccountsFailure.of(reply.status, reply.body))
        // A 2xx body must be a JSON object; an empty body, for example, throws here and becomes
        // BAD_ANSWER.
        val json = try { JSONObject(reply.body) } catch (_: JSONException) {
            return Answer.Failed(AccountsFailure.BAD_ANSWER)
        }
        return Answer.Ok(Read(json, string(json, "token"), instant(json, "expires_at")))
    }

    private fun accountIn(json: JSONObject): Account? {
        // Only a missing "account" object makes this null; each field inside it falls back
        // instead.
        val account = json.optJSONObject("account") ?: return null
        val identities = account.optJSONArray("identities")?.let { list ->
            (0 until list.length()).mapNotNull { index ->
                val row = list.optJSONObject(index) ?: return@mapNotNull null
                // Rows that are not objects or that lack a subject are dropped; a missing provider
                // becomes an empty string.
                Identity(
                    subject = string(row, "subject") ?: return@mapNotNull null,
                    provider = string(row, "provider") ?: "",
                    email = string(row, "email"),
                )
            }
        } ?: emptyList()
        // The server key is spelled "license"; when it is absent the account has no licence, and
        // an absent account id becomes an empty string.
        val licence = account.optJSONObject("license")?.let {
            Account.License(
                id = string(it, "id") ?: "",
                plan = string(it, "plan"),
                until = string(it, "until"),
            )
        }
        return Account(id = string(account, "id") ?: "", identities = identities, license = licence)
    }
}
