package app.inmost.accounts

/**
 * Account — one signed-in account with its identities and optional license.
 */
data class Account(
    val id: String,
    val identities: List<Identity>,
    val license: License?
) {
    /** First non-empty email address among the identities, or null when there is none. */
    val address: String?
        get() = identities.firstNotNullOfOrNull { it.email?.takeIf(String::isNotEmpty) }

    /** Convenience Boolean for UI — derived from license != null. */
    val licensed: Boolean
        get() = license != null

    /** True when the account carries at most one identity. */
    val hasOneIdentity: Boolean
        get() = identities.size <= 1

    /** Ways this account has no identity for, in `from` order. */
    fun missingWays(from: List<Way>): List<Way> {
        // Identities without a way are skipped, and the set makes repeated ways count once.
        val present = identities.mapNotNull { it.way }.toSet()
        // Keeps the order and duplicates of `from`. Example: ways {A} and from [A, B, A] give [B].
        return from.filterNot(present::contains)
    }

    /** License record — plan and until date. */
    data class License(
        val id: String,
        val plan: String?,
        val until: String?
    ) {
        /** Both "cloud" and "pro" are paid; "included" is not. */
        val paid: Boolean
            get() = plan == "cloud" || plan == "pro"

        /** Display label for the plan. Unknown plans return null. */
        val name: String?
            get() = when (plan) {
                "cloud" -> "Cloud"
                "pro" -> "Cloud Pro"
                "included" -> "Included"
                else -> null
            }
    }

    /**
     * These are private and deprecated. License matches plan against the same literals, so a
     * changed value must change there too.
     */
    private companion object {
        @Deprecated("Compare License.plan directly")
        const val PLAN_CLOUD = "cloud"

        @Deprecated("Compare License.plan directly")
        const val PLAN_INCLUDED = "included"

        @Deprecated("Compare License.plan directly")
        const val PLAN_PRO = "pro"
    }
}
