package app.inmost.keyboard

/** What a key press types. */
enum class Press {
    /** The key's own code. */
    KEY,

    /** The base letter of the row the key belongs to. */
    BASE,

    /** Nothing. */
    NONE,
    ;

    companion object {

        /**
         * How the press classifies.
         *
         * @param rowFor the key whose row is open, or null when there is none.
         * @param baseTyped whether the base letter was already typed.
         * @param spent whether the press has already been used up.
         */
        fun of(rowFor: Key?, baseTyped: Boolean, key: Key, spent: Boolean): Press = when {
            // Checked first, so a spent press types nothing even when it would be the base letter.
            spent -> NONE
            // BASE needs an open row, an untyped base, and a letter key whose label matches the
            // row's.
            !baseTyped && rowFor != null &&
                key.kind == KeyKind.LETTER && key.label == rowFor.label -> BASE
            else -> KEY
        }
    }
}
