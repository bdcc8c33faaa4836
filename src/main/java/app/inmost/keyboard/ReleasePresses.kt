package app.inmost.keyboard

/**
 * Whether lifting the finger presses the key: [Release.KEY] always does,
 * [Release.WORD] never does, anything else only when the finger neither
 * moved nor was held.
 */
fun Release?.presses(moved: Boolean, held: Boolean) = when (this) {
    // A null receiver falls to the else branch, like NOTHING.
    Release.KEY -> true
    Release.WORD -> false
    else -> !moved && !held
}
