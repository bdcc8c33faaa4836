package app.inmost.keyboard

/** A single key. [label], [kind] and [weight] say what it looks like; [plane] and [move] say what it does. */
data class Key(
    val label: String,
    val kind: KeyKind,
    val weight: Float = 1f,
    val plane: Plane? = null,
    val move: Int = 0,
    val glyph: Glyph? = null,
) {
    /** A character that actually gets sent to the field. */
    val isCharacter get() = (kind == KeyKind.LETTER || kind == KeyKind.PUNCT) && label.isNotEmpty() && glyph == null
}
