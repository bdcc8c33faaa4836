package app.inmost.swipe

/** Shared holder for the active swipe recorder. */
object SwipeCaptureHost {
    /**
     * Volatile, so a recorder set on one thread is seen by others.
     */
    @Volatile
    var recorder: SwipeRecorder? = null
}
