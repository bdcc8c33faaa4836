package app.inmost.accounts

/**
 * One way a person can prove who they are. Several Identities under one
 * [subject] are one and the same person.
 */
data class Identity(
	val subject: String,
	/** "email" / "google" / "apple" -- a provider this client has never heard
	 *  of still displays. */
	val provider: String,
	val email: String?,
) {
	/** The known sign-in way, when this provider is one of them. */
	val way: Way? get() = Way.of(provider)

	/** What the screen shows for this way: the address where there is one, the
	 *  way's own name where there is not, and the raw provider otherwise. */
	val label: String get() = email?.takeIf { it.isNotEmpty() } ?: (way?.title ?: provider)
}
