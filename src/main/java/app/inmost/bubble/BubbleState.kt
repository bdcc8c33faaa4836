package app.inmost.bubble

/** What the bubble is doing. Drives its face. */
enum class BubbleState { READY, LISTENING, TRANSCRIBING, INSERTED, COPIED }
