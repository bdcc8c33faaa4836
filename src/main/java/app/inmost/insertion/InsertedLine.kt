/*
 * Maps a readback to status text: nothing when the text was seen to land, otherwise the same sent
 * line for both dropped and unreadable.
 */
package app.inmost.insertion

/**
 * The status line an insertion leaves behind, or null when nothing needs saying.
 */
object InsertedLine {
    /** Shown unless the readback saw the text land. */
    const val SENT = "Sent to the field"

    fun of(readback: Readback): String? =
        when (readback) {
            Readback.LANDED -> null

            Readback.DROPPED -> SENT

            Readback.UNREADABLE -> SENT
        }
}
