package app.inmost.keyboard

/** The four panes of the key area. */
enum class Plane {
    /**
     * PlaneSession shows LETTERS whenever its remembered pane is null.
     */
    LETTERS, SYMBOLS, MORE, EMOJI
}
