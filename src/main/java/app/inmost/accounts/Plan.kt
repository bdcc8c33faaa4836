package app.inmost.accounts

/**
 * What the account's license (if any) entitles it to.
 */
sealed interface Plan {
	/** A license is attached, but its name was not reported. */
	data object NotReported : Plan

	/** This account has no license attached at all. */
	data object NoLicense : Plan

	/** A named license exists, but it is not paid. */
	data object NotSubscribed : Plan

	/** An active, paid tier. [until] is the wire's own date, displayed as it arrives. */
	data class Paid(val name: String, val until: String?) : Plan

	companion object {
		/** Reduce an account to the plan it shows. */
		fun of(account: Account): Plan {
			// Checks run in this order: a license without a name is NotReported even when paid,
			// and only a named, paid license becomes Paid.
			val license = account.license ?: return NoLicense
			val name = license.name ?: return NotReported
			return if (license.paid) Paid(name = name, until = license.until) else NotSubscribed
		}
	}
}
