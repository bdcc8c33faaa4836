package app.inmost.keyboard

/**
 * Remembers which pane the keyboard shows. Anything but a direct choice, or
 * a restart of the same kind of field, falls back to letters.
 */
class PlaneSession {

    /** The pane to show, or null to start on letters. */
    var shown: Plane? = null
        /**
         * Only the methods below change it, so every reset goes through them.
         */
        private set

    /**
     * A field started. The pane survives only when the same kind of field
     * is restarting.
     */
    fun field(restarting: Boolean, sameKind: Boolean) {
        // Both must hold; a fresh start or a different kind of field resets to letters.
        if (restarting && sameKind) return
        shown = null
    }

    /** The keyboard was hidden. */
    fun hidden() {
        shown = null
    }

    /** Chosen directly by the user. */
    fun chosen(next: Plane) {
        shown = next
    }

    /** The layout changed under the pane that was showing. */
    fun layoutChanged() {
        shown = null
    }
}
