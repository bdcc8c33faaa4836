package app.inmost.keyboard

/** The emoji groups: the id used in the asset, the spoken name and the face glyph. */
enum class EmojiGroup(val id: String, val spoken: String, val face: Glyph) {
    /**
     * Declaration order sets the face order in the group strip, and each id must equal the asset's
     * group column exactly.
     */
    SMILEYS("smileys", "Smileys and emotion", Glyph.EMOJI_SMILEYS),
    PEOPLE("people", "People and hands", Glyph.EMOJI_PEOPLE),
    ANIMALS("animals", "Animals and nature", Glyph.EMOJI_ANIMALS),
    FOOD("food", "Food and drink", Glyph.EMOJI_FOOD),
    TRAVEL("travel", "Travel and places", Glyph.EMOJI_TRAVEL),
    OBJECTS("objects", "Objects and activities", Glyph.EMOJI_OBJECTS),
    SYMBOLS("symbols", "Symbols", Glyph.EMOJI_SYMBOLS),
}
