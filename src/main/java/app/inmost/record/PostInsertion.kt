package app.inmost.record

/** What followed the insertion of dictations, as [PostInsertionStore] measures it. */
object PostInsertion {
    /** One closed minute after an insertion: characters typed in it, and whether the person switched away. */
    data class PostInsertionWindow(val typed: Int, val switched: Boolean)

    /** Running totals over every closed window. */
    data class Totals(val dictations: Int, val typed: Int, val typedWindows: Int, val switchedAway: Int) {
        fun plus(window: PostInsertionWindow): Totals = copy(
            dictations = dictations + 1,
            typed = typed + window.typed,
            typedWindows = typedWindows + if (window.typed > 0) 1 else 0,
            switchedAway = switchedAway + if (window.switched) 1 else 0,
        )

        /** One line for the log and for post-insertion.txt. */
        fun line(): String =
            "dictations=$dictations typed=$typed typed-windows=$typedWindows switched-away=$switchedAway"
    }
}
