package app.inmost.accounts

import android.content.Context
import app.inmost.cloud.CloudSettings
import app.inmost.cloud.KeystoreVault
import app.inmost.cloud.Session
import app.inmost.settings.PrefStore
import app.inmost.settings.SharedPrefsStore

/**
 * The running state of the account – what everything holding it on screen reads.
 *
 * It delegates every call to the [AccountsClient] and writes what the client returns into
 * plain state and into the [CloudSettings] vault, keeping the two moving together.
 */
class Accounts(
    private val client: AccountsClient = AccountsClient(),
    private val settings: CloudSettings,
    private val prefs: PrefStore,
) {
    /** Who is signed in, or null when they are not. */
    var account: Account? = null
        private set

    /** Whether a sign-in code has been sent. */
    var codeSent: Boolean = false
        private set

    /** What the last call refused with, in a sentence, or null. */
    var failure: String? = null
        private set

    /** The session kept on this device, or null when there is none. */
    var session: Session? = settings.session()
        private set

    /** Whether this device has a session, known without a network round trip. */
    val signedIn: Boolean
        get() = session != null

    /**
     * The device's licence. What the account service reported wins; otherwise it is
     * "not reported" while signed in and no licence when not.
     */
    val plan: Plan
        get() = account?.let { Plan.of(it) } ?: if (signedIn) Plan.NotReported else Plan.NoLicense

    /** What the account row in Settings shows when it is collapsed. */
    fun label(): String =
        when {
            // Keyed on the session rather than the account, so before refresh the row shows
            // "Signed in".
            !signedIn -> "Sign in"
            else -> account?.address ?: "Signed in"
        }

    /** Load the account. A no-op when there is no session to ask about. */
    fun refresh() {
        val held = session ?: return
        // Cleared first so an earlier refusal does not linger after this call succeeds.
        failure = null
        when (val answer = client.account(held)) {
            is AccountsClient.Answer.Ok -> {
                account = answer.value
                AccountLicense.record(prefs, answer.value)
            }

            is AccountsClient.Answer.Failed -> refuse(answer.failure)
        }
    }

    /** Email a sign-in code. */
    fun sendCode(address: String) {
        failure = null
        when (val answer = client.sendCode(address)) {
            is AccountsClient.Answer.Ok -> codeSent = true
            is AccountsClient.Answer.Failed -> refuse(answer.failure)
        }
    }

    /**
     * Trade an emailed code for a session. When it works, the session is kept and the
     * account is shown.
     */
    fun signIn(
        address: String,
        code: String,
    ) {
        failure = null
        when (val answer = client.signIn(address, code, session)) {
            is AccountsClient.Answer.Ok -> accept(answer.value)
            is AccountsClient.Answer.Failed -> refuse(answer.failure)
        }
    }

    /**
     * Sign in with a session token the account service issued. The token is checked
     * against the service before it is kept; an `expiresAt` that cannot be read is
     * refused as a bad answer.
     */
    fun signInWithSession(
        token: String,
        expiresAt: String,
    ) {
        failure = null
        val expiry = instantOf(expiresAt)
        // An unreadable expiry is refused before any network call.
        if (expiry == null) {
            failure = AccountsFailure.BAD_ANSWER.sentence()
            return
        }
        // The minted session is stored through accept only when the account fetch made with it
        // answers Ok.
        val minted = Session(token, expiry)
        when (val answer = client.account(minted)) {
            is AccountsClient.Answer.Ok -> accept(AccountsClient.SignedIn(minted, answer.value))
            is AccountsClient.Answer.Failed -> refuse(answer.failure)
        }
    }

    /** Take one identity off the account. No-op when there is no session. */
    fun removeIdentity(subject: String) {
        val held = session ?: return
        failure = null
        when (val answer = client.removeIdentity(subject, held)) {
            is AccountsClient.Answer.Ok -> {
                account = answer.value
                AccountLicense.record(prefs, answer.value)
            }

            is AccountsClient.Answer.Failed -> refuse(answer.failure)
        }
    }

    /** Sign this device out and forget the session. Always succeeds locally. */
    fun signOut() {
        // The service's answer is not looked at; local state is dropped either way.
        session?.let { client.signOut(it) }
        forget()
        failure = null
        codeSent = false
    }

    /** Delete the account and, when that works, let the local state go. */
    fun deleteAccount() {
        val held = session ?: return
        failure = null
        when (val answer = client.deleteAccount(held)) {
            is AccountsClient.Answer.Ok -> {
                forget()
                failure = null
                codeSent = false
            }

            is AccountsClient.Answer.Failed -> refuse(answer.failure)
        }
    }

    private fun refuse(failure: AccountsFailure) {
        // Failures that end the session also drop the stored session and licence, so signedIn
        // turns false.
        if (failure.endsSession) forget()
        this.failure = failure.sentence()
    }

    /**
     * The vault is written before memory, so what is kept on the device and signedIn agree once
     * this returns.
     */
    private fun accept(signedIn: AccountsClient.SignedIn) {
        settings.setSession(signedIn.session)
        session = signedIn.session
        account = signedIn.account
        AccountLicense.record(prefs, signedIn.account)
        codeSent = false
        failure = null
    }

    /**
     * Clears the vault and the stored licence as well as memory; codeSent and failure are left to
     * callers.
     */
    private fun forget() {
        settings.clearSession()
        AccountLicense.forget(prefs)
        session = null
        account = null
    }

    companion object {
        /**
         * Volatile so the unlocked read in of() sees a fully built instance; the second check
         * inside the lock keeps two callers from building two.
         */
        @Volatile
        private var shared: Accounts? = null

        /** The shared account for this process, built from the application context. */
        fun of(context: Context): Accounts =
            shared ?: synchronized(this) {
                // The application context is kept so the process-wide instance holds no Activity.
                val app = context.applicationContext
                shared ?: Accounts(
                    settings = CloudSettings(KeystoreVault(app)),
                    prefs = SharedPrefsStore(app),
                ).also { shared = it }
            }
    }
}
