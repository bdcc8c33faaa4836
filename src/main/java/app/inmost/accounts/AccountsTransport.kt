package app.inmost.accounts

/** One call to the accounts server. */
interface AccountsTransport {
    /** Null means the call never reached the server. A status that arrived is returned, whatever it is. */
    fun send(call: AccountsCall): AccountsReply?
}
