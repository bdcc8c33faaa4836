/*
 * Enumerates key kinds; only LETTER and PUNCT keys count as characters.
 */
package app.inmost.keyboard

enum class KeyKind {
    LETTER, PUNCT, SHIFT, BACKSPACE, SPACE, ENTER, ACTION, MIC, PLANE, LAYOUT, EMOJI, CURSOR, CLIPBOARD, GLOBE,
}
