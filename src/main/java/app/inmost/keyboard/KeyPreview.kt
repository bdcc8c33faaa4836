package app.inmost.keyboard

/**
 * The magnified bubble shown above a pressed character key.
 */
class KeyPreview {

    /**
     * What to draw: the label, its text size, and where, in keyboard space.
     */
    data class Bubble(
        val label: String,
        val textSize: Float,
        val box: KeyboardLayout.KeyBox,
    )

    var shown: Bubble? = null
        private set

    /**
     * Shows the bubble for [key]. True when that is a different picture.
     *
     * Only character keys get a bubble; any other key hides it.
     */
    fun land(key: Key, label: String, box: KeyboardLayout.KeyBox, width: Float, roomAbove: Float): Boolean {
        // A non-character key hides any bubble; the result still says whether a redraw is needed.
        if (!key.isCharacter) return released()
        val next = Bubble(label, KeyboardLayout.textSize(key), bubbleFor(box, width, roomAbove))
        // Data-class equality: same label, size and box means nothing to redraw.
        if (next == shown) return false
        shown = next
        return true
    }

    /**
     * The finger left. True when there was something drawn, so the overlay redraws once to erase.
     */
    fun released(): Boolean {
        if (shown == null) return false
        shown = null
        return true
    }

    companion object {
        /**
         * The bubble's height, in key heights; it sits directly above its key.
         */
        const val HEIGHT_RATIO = 1.5f

        /**
         * Where the bubble sits, in keyboard space, given the key it magnifies.
         *
         * [roomAbove] is how far above the keys the bubble may extend.
         */
        fun bubbleFor(box: KeyboardLayout.KeyBox, width: Float, roomAbove: Float): KeyboardLayout.KeyBox {
            // Never wider than the keyboard.
            val w = box.width.coerceAtMost(width)
            val h = box.height * HEIGHT_RATIO
            // Kept inside the keyboard: with width 1080, a 100-wide key centered at 20 gives -30,
            // clamped to 0.
            val left = (box.centerX - w / 2f).coerceIn(0f, (width - w).coerceAtLeast(0f))
            // May rise above the keys by at most roomAbove: a key at top 100 with height 160 wants
            // top -140; with roomAbove 120 it stops at -120.
            val top = (box.top - h).coerceAtLeast(-roomAbove)
            return KeyboardLayout.KeyBox(left, top, left + w, top + h)
        }
    }
}
