package app.inmost.keyboard

/** Kind of the focused field. */
enum class FieldKind { TEXT, EMAIL, URI, NUMBER, DECIMAL, PHONE, PASSWORD }
