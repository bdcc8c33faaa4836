package app.inmost.cloud

/** Every failure a cloud request can end in, named rather than thrown. */
enum class CloudFailure(val reason: String) {
    /**
     * Reasons carry no closing period, because sentence adds one.
     */
    NO_CREDENTIAL("Cloud is missing this phone's id"),
    REJECTED("Cloud did not accept this phone"),
    REFUNDED("Cloud license was refunded"),
    OVER_ALLOWANCE("Cloud minutes are used up"),
    TOO_LONG("That recording is too long for cloud"),
    RATE_LIMITED("Cloud is busy"),
    SERVICE_DOWN("Cloud is down"),
    TIMEOUT("Cloud did not answer in time"),
    UNREACHABLE("Cloud is unreachable"),
    HEARD_NOTHING("Cloud heard no speech"),
    REFUSED("Cloud refused that request"),
    ;

    /**
     * What is announced when a cloud note fails: why, and, when [keptRecording] is set,
     * that the recording was saved.
     */
    fun sentence(keptRecording: Boolean): String =
        if (keptRecording) "$reason. The recording is saved." else "$reason."

    companion object {
        /** The failure a status from the service means. */
        fun of(status: Int): CloudFailure = when (status) {
            401 -> REJECTED
            402 -> OVER_ALLOWANCE
            409 -> REFUNDED
            413 -> TOO_LONG
            429 -> RATE_LIMITED
            // 500, 503 and 504 are not in the contract's statuses, but they are still read as the
            // service being down.
            500, 502, 503, 504 -> SERVICE_DOWN
            else -> REFUSED
        }
    }
}
