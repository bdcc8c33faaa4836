package app.inmost.bubble

/** The top edge of the on-screen keyboard, in screen pixels; 0 while no keyboard is up. */
object ImeEdge {
    @Volatile
    var top: Int = 0
        private set

    /** Called on the main thread when [top] changes. */
    var onMoved: (() -> Unit)? = null

    /** Takes the edge measured from the window list. */
    fun fromWindowList(top: Int) {
        if (top == this.top) return
        this.top = top
        onMoved?.invoke()
    }
}
