package app.inmost.rewrite

/**
 * Reports how hot the device is, as a status number.
 */
fun interface Thermals {

    /** The current thermal status. */
    fun status(): Int

    companion object {
        /**
         * A status number to compare with status(). The cold source's 0 is always below it.
         */
        const val TOO_WARM: Int = 3

        /** A source that always reports 0. */
        val cold: Thermals = Thermals { 0 }
    }
}
