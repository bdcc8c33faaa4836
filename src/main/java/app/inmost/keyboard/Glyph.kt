package app.inmost.keyboard

/** Symbols the keyboard draws on its keys and strips. */
enum class Glyph {
    SHIFT,
    CAPS,
    RETURN,
    MIC,
    GLOBE,
    STOP,
    /**
     * The group faces named by EmojiGroup.
     */
    EMOJI_SMILEYS,
    EMOJI_PEOPLE,
    EMOJI_ANIMALS,
    EMOJI_FOOD,
    EMOJI_TRAVEL,
    EMOJI_OBJECTS,
    EMOJI_SYMBOLS,
    CANCEL,
}
