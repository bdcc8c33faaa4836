package app.inmost.keyboard

/** The letter layer's shift state. */
enum class Shift {
    /**
     * Three states, so a lock is distinct from ON.
     */
    OFF, ON, LOCKED
}
