package app.inmost.keyboard

/** An editor action, with the label its key shows. */
enum class Action(val label: String) {
    /**
     * NEWLINE shows a return arrow; every other action shows a word.
     */
    NEWLINE("↵"), DONE("Done"), GO("Go"), SEARCH("Search"),
    SEND("Send"), NEXT("Next"), PREVIOUS("Prev"),
}
