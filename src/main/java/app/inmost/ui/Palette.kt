/*
 * Defines three keyboard palettes from six anchor colours each and derives the remaining colours
 * on every read. Derived properties blend ink toward cyan, magenta, text or black through mix, so
 * changing an anchor shifts everything built from it. byId turns a stored id back into a palette.
 */
package app.inmost.ui

import android.graphics.Color

/**
 * The keyboard's colour palettes. Each palette's structural colours are mixed from its anchor
 * colours.
 */
enum class Palette(
    val id: String,
    val label: String,
    val blurb: String,
    val cyan: Int,
    val magenta: Int,
    val violet: Int,
    val ink: Int,
    val dim: Int,
    val text: Int,
    val depth: Boolean = false,
) {
    CYBERPUNK(
        id = "cyberpunk", label = "Cyberpunk",
        blurb = "Black-violet, electric cyan, hot pink.",
        cyan = 0xFF00F0FF.toInt(), magenta = 0xFFFF2E97.toInt(), violet = 0xFFB026FF.toInt(),
        ink = 0xFF0B0219.toInt(), dim = 0xFF93A2C9.toInt(), text = 0xFFCFFBFF.toInt(),
        depth = true,
    ),

    BUSINESS(
        id = "business", label = "Business",
        blurb = "Charcoal gray, teal, amber. Nothing neon.",
        cyan = 0xFF7FC3B4.toInt(), magenta = 0xFFE0A45C.toInt(), violet = 0xFF7D8CA3.toInt(),
        ink = 0xFF2E3236.toInt(), dim = 0xFFB6BCC2.toInt(), text = 0xFFF6F2E8.toInt(),
    ),

    MIDNIGHT(
        id = "midnight", label = "Midnight",
        blurb = "Deep blue, periwinkle, dusty rose.",
        cyan = 0xFF9FB2FF.toInt(), magenta = 0xFFE0709F.toInt(), violet = 0xFF6C5CE0.toInt(),
        ink = 0xFF101B45.toInt(), dim = 0xFF97A3CE.toInt(), text = 0xFFE4E9FF.toInt(),
    );

    /**
     * Surface sits 10% of the way from ink to cyan and stroke 32%, so strokes stand out more than
     * key faces against the background.
     */
    val surface: Int get() = mix(ink, cyan, 0.10f)
    val stroke: Int get() = mix(ink, cyan, 0.32f)

    val keyboardBackground: Int get() = ink
    val keySurface: Int get() = surface
    val keyText: Int get() = text
    val suggestionText: Int get() = muted
    val suggestionSeparator: Int get() = stroke

    val accentBg: Int get() = mix(ink, cyan, 0.15f)
    val recordingBg: Int get() = mix(ink, magenta, 0.22f)
    val onAccent: Int get() = ink

    val muted: Int get() = dim
    /**
     * Both edges start from keySurface, itself a mix, so they lie two blends away from the
     * anchors.
     */
    val edgeLight: Int get() = mix(keySurface, text, 0.42f)
    val edgeDark: Int get() = mix(keySurface, ink, 0.62f)
    val sheen: Int get() = text

    /** The palette's ink pushed toward black. */
    val shadow: Int get() = mix(ink, Color.BLACK, 0.55f)

    companion object {
        val default = CYBERPUNK
        // A null or unknown id falls back to CYBERPUNK.
        fun byId(id: String?): Palette = entries.firstOrNull { it.id == id } ?: default

        /** Formats a colour as `#RRGGBB`. */
        fun hex(color: Int): String = "#%06X".format(0xFFFFFF and color)

        /**
         * Mixes two colours channel by channel in plain RGB; the result is opaque.
         */
        fun mix(from: Int, to: Int, fraction: Float): Int {
            // Fractions outside 0..1 are clamped, so mix never overshoots either colour; input
            // alpha is ignored.
            val t = fraction.coerceIn(0f, 1f)
            fun channel(shift: Int): Int {
                val a = (from shr shift) and 0xFF
                val b = (to shr shift) and 0xFF
                // Example with a = 11, b = 255, t = 0.10: 11 + 244 × 0.10 = 35.4, truncated to 35.
                return (a + (b - a) * t).toInt().coerceIn(0, 255)
            }
            return (0xFF shl 24) or (channel(16) shl 16) or (channel(8) shl 8) or channel(0)
        }

        // Keeps the RGB and replaces alpha; 0.5 gives 127.5, truncated to 127 (0x7F), and
        // out-of-range alphas are clamped.
        fun at(color: Int, alpha: Float): Int =
            (color and 0x00FFFFFF) or ((alpha * 255f).toInt().coerceIn(0, 255) shl 24)
    }
}
