package app.inmost.cloud

/**
 * What this phone shows the service: the install secret, or a session secret.
 */
sealed interface CloudCredential {
    /** The install secret. */
    data class Install(override val secret: String) : CloudCredential

    /** The session secret. */
    data class Session(override val secret: String) : CloudCredential

    /** The token itself, whichever kind it is. */
    val secret: String
}
