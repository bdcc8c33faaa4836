package app.inmost.swipe

/**
 * How a finished drawing is accounted for.
 *
 *   TAP      a press, with no status or drop reason
 *   NO_WORD  a drawing decoding to no word
 */
enum class SwipeRelease(val status: String?, val drop: String?, val presses: Boolean) {
    TAP(null, null, true),
    /**
     * presses is true only for TAP. NO_WORD uses the same text for status and drop.
     */
    NO_WORD("No word for that path", "No word for that path", false),
    ;

    /**
     * of never yields NO_WORD; the only answers are TAP or null.
     */
    companion object {
        /** A press when the path has fewer than two points and barely moved; otherwise null. */
        fun of(pathSize: Int, travel: Float, tapTravel: Float): SwipeRelease? =
            if (pathSize < 2 && travel < tapTravel) TAP else null
    }
}
