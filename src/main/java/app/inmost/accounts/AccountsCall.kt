package app.inmost.accounts

/**
 * One HTTP call to the account service, fully described.
 */
data class AccountsCall(
    val method: String,
    val path: String,
    val body: String?,
    val session: String?,
)
