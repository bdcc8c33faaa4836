package app.inmost.cloud

/** A signed-in account's session: its secret and when it ends, in epoch milliseconds. */
data class Session(val token: String, val expiresAt: Long)
