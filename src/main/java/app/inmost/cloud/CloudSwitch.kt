package app.inmost.cloud

/** Whether cloud dictation may be switched on. */
object CloudSwitch {
    /**
     * Null when the cloud may be switched on; otherwise the sentence that says why not: the phone
     * has no id to ask with, or the usage check ended in [failure].
     */
    fun refusal(hasCredential: Boolean, failure: CloudFailure?): String? = when {
        !hasCredential -> CloudFailure.NO_CREDENTIAL.sentence(false)
        failure != null -> failure.sentence(false)
        else -> null
    }
}
