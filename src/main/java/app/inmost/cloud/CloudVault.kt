package app.inmost.cloud

/** Where the cloud's settings and secrets are kept, one string per key. */
interface CloudVault {
    /** The value kept under [key], or null when there is none or it cannot be read. */
    fun get(key: String): String?

    /** Keeps [value] under [key]; null removes it. */
    fun put(key: String, value: String?)
}
