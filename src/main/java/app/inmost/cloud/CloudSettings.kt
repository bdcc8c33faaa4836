package app.inmost.cloud

import java.security.SecureRandom
import java.util.Base64

/**
 * The cloud switch and the credential a cloud request carries, all kept in [vault].
 *
 * Signed in, requests carry the session; otherwise they carry this phone's id, an install secret
 * minted the first time it is needed, so the cloud works without an account on this phone's
 * allowance. A vault that cannot keep the secret leaves the phone without an id.
 */
class CloudSettings(private val vault: CloudVault) {
    /** Whether the user switched cloud dictation on. */
    var enabled: Boolean
        get() = vault.get(ENABLED) == "true"
        set(value) = vault.put(ENABLED, value.toString())

    /** The credential gate: cloud switched on, and a credential to send. */
    fun allowsRequest(): Boolean = enabled && hasCredential()

    fun hasCredential(): Boolean = credential() != null

    /** The session when signed in, else this phone's install secret, else null. */
    fun credential(): CloudCredential? =
        session()?.let { CloudCredential.Session(it.token) } ?: install()?.let { CloudCredential.Install(it) }

    fun session(): Session? {
        val token = vault.get(TOKEN) ?: return null
        return Session(token, vault.get(EXPIRES)?.toLongOrNull() ?: return null)
    }

    fun setSession(session: Session) {
        vault.put(TOKEN, session.token)
        vault.put(EXPIRES, session.expiresAt.toString())
    }

    fun clearSession() {
        vault.put(TOKEN, null)
        vault.put(EXPIRES, null)
    }

    fun signedIn(): Boolean = session() != null

    /** The kept install secret, minted when there is none; read back, so only a kept one is used. */
    private fun install(): String? = vault.get(INSTALL) ?: run {
        vault.put(INSTALL, Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(SecureRandom()::nextBytes)))
        vault.get(INSTALL)
    }

    private companion object {
        const val ENABLED = "cloud.enabled"
        const val INSTALL = "cloud.install"
        const val TOKEN = "cloud.session.token"
        const val EXPIRES = "cloud.session.expires"
    }
}
