/*
 * The HTTP status and raw body text one call got back.
 */
package app.inmost.accounts

data class AccountsReply(val status: Int, val body: String)
