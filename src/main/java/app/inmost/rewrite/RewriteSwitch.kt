package app.inmost.rewrite

/**
 * The master toggle that puts the on-device model between a transcript
 * and the cursor.
 */
object RewriteSwitch {

    /** A rewrite runs on the phone, and nothing about it leaves the phone. */
    fun disclosure(onPhone: Boolean): String =
        "Rewrite runs on this phone. The transcript is tidied here, nothing " +
            "is sent, and it never rewrites anything you did not dictate."

    /**
     * These status lines are shown to the user, and each must match what the switch then does to a
     * transcript.
     */
    const val on: String =
        "On. Each finished transcript is edited before it is typed."

    const val off: String = "Off. Transcripts are typed as they were heard."

    const val canceled: String = "Download canceled. The switch is off."

    /** Cloud rewriting is not proved. */
    const val CLOUD_REWRITE_PROVED = false
}
