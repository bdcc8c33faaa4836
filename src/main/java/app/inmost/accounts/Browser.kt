package app.inmost.accounts

/** Hands the system a page to show. */
fun interface Browser {
    /** Opens [url]; false when no browser would open at all. */
    fun open(url: String): Boolean
}
