package app.inmost.keyboard

// Key widths, in units of a letter key.
private const val LETTER_W = 1.0f
/**
 * Widths are relative, so 0.62 is 62% of a letter key.
 */
private const val NARROW_W = 0.62f
private const val WIDE_W = 1.5706214f
private const val SPACE_W = 4.454802f
