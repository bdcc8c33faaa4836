package app.inmost.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo
import app.inmost.text.CapsRule

// Key widths, in units of a letter key.
private const val LETTER_W = 1.0f
/**
 * Widths are relative, so 0.62 is 62% of a letter key.
 */
private const val NARROW_W = 0.62f
private const val WIDE_W = 1.5706214f
private const val SPACE_W = 4.454802f

/**
 * The keyboard, as pure data: given the field the caret is in and the plane on screen, which
 * keys exist, where they sit, and which key a press landed on.
 */
object KeyboardLayout {

    // ---- geometry --------------------------------------------------------------------------

    /** Smallest row height a key may shrink to. */
    const val MIN_KEY_HEIGHT = 36f

    /** Preferred row height. Rows grow past this only through the gap when there is room to spend. */
    const val KEY_HEIGHT = 47.2f

    /**
     * This is the horizontal gap between neighbouring keys in a row. It also sets the spacing used
     * to size letter keys.
     */
    const val GAP = 5.3f

    /** Vertical gap between two rows. */
    const val ROW_GAP = 11.8f

    /** Inset on both the left and the right edge. */
    const val EDGE_MARGIN = 4.6f

    // ---- labels and descriptions ------------------------------------------------------------

    private const val DELETE_LABEL = "⌫"
    const val EMOJI_LABEL = "☺"
    const val EMOJI_DESCRIPTION = "Emoji"
    const val GLOBE_LABEL = ""
    const val GLOBE_DESCRIPTION = "Show the list of keyboards"
    const val KEYS_LABEL = "⌨"
    const val KEYS_DESCRIPTION = "Show every key"
    const val MIC_DESCRIPTION = "Microphone"
    const val SETTINGS_LABEL = "⚙"
    const val SETTINGS_DESCRIPTION = "Inmost settings"
    const val SIMPLE_DESCRIPTION = "Show the simple keyboard"

    /** Key-face legend metrics. */
    object Face {
        const val LEGEND_CLEAR_DP = 1f
        const val LEGEND_INK_RATIO = 0.575f
        const val LEGEND_RIGHT_DP = 1.9f
        const val LEGEND_STRENGTH = 0.74f
        const val LEGEND_TOP_DP = 4.2f
        const val LETTER_BIAS_DP = 0.35f
    }

    // ---- key metrics -----------------------------------------------------------------------

    /** Height of [rows] rows of [keyHeight] with [gap] between neighbouring rows. */
    fun keyAreaHeight(rows: Int, keyHeight: Int, gap: Int): Int =
        keyHeight * rows + (rows - 1).coerceAtLeast(0) * gap

    /**
     * The room the keys may use. When the window is smaller than the keys plus the other
     * content and has not changed since last time, the keys get what the others leave over.
     */
    fun keyRoom(keys: Int, others: Int, window: Int, lastWindow: Int): Int =
        if (window in 1..<keys + others) {
            // Only a shrunken window seen twice in a row gives the keys less room. The first time
            // it appears they still ask for their full size. With keys 300, others 100 and window
            // 350 repeated, the keys get 250. A window of 0, or one of 400 or more, leaves them
            // 300.
            if (window == lastWindow) (window - others).coerceAtLeast(1) else keys
        } else keys

    /**
     * Row height and gap that fill [room]: the height is clamped between the minimum and the
     * preferred height, and whatever room remains is spread over the gaps.
     */
    fun keyGeometry(rows: Int, gap: Int, keyHeight: Int, minKeyHeight: Int, room: Int): KeyGeometry {
        // No rows means zero height, and the gap comes back unchanged.
        if (rows <= 0) return KeyGeometry(0, gap)
        val totalGap = (rows - 1) * gap
        // The floor cannot exceed the height, or a request below the minimum would fight itself.
        val floor = minKeyHeight.coerceAtMost(keyHeight)
        // This is integer division, then a clamp. With 4 rows, gap 10, preferred 50 and minimum
        // 36, room 250 gives (250 - 30) / 4 = 55, clamped to 50. Room 150 gives 30, raised to 36,
        // so the rows then overrun the room.
        val height = ((room - totalGap) / rows).coerceIn(floor, keyHeight)
        // Only leftover room widens the gaps, and a shortfall never narrows them. In the 250 case
        // the rows use 230, and the 20 left over is split across 3 gaps, so each grows from 10 to
        // 16. A single row keeps its gap.
        val grown = if (rows > 1) gap + ((room - (rows * height + totalGap)).coerceAtLeast(0) / (rows - 1)) else gap
        return KeyGeometry(height, grown)
    }

    // ---- the letters -----------------------------------------------------------------------

    /** qwerty, 10 / 9 / 7; the two shorter letter rows are centred. */
    internal val letterRows: List<String> = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm")

    // Accents offered on hold, by language.
    private val LANGUAGE_ACCENTS: Map<String, Map<String, String>> = linkedMapOf(
        "es" to mapOf("a" to "á", "e" to "é", "i" to "í", "o" to "ó", "u" to "úü", "n" to "ñ"),
        "fr" to mapOf("a" to "àâæ", "c" to "ç", "e" to "èêë", "i" to "îï", "o" to "ôœ", "u" to "ùû", "y" to "ÿ"),
        "de" to mapOf("a" to "ä", "o" to "ö", "u" to "ü", "s" to "ß"),
    )

    /** The languages whose accents a hold can offer. */
    val accentLanguages: List<String> = LANGUAGE_ACCENTS.keys.toList()

    // ---- assembly --------------------------------------------------------------------------

    private fun letters(s: String, weight: Float) = s.map { Key(it.toString(), KeyKind.LETTER, weight) }
    /**
     * Digits are PUNCT keys, so digit rows are never centred and are skipped by letter hit tests.
     */
    private fun digitRow(labels: String, weight: Float = 1f): List<Key> = labels.map { Key(it.toString(), KeyKind.PUNCT, weight) }

    // WIDE_W is the weight of a wide modifier key, SPACE_W that of the space bar.
    private fun layerToNumbers() = Key("123", KeyKind.PLANE, WIDE_W, plane = Plane.SYMBOLS)
    private fun layerToLetters() = Key("ABC", KeyKind.PLANE, WIDE_W, plane = Plane.LETTERS)
    private fun layerToMore() = Key("#+=", KeyKind.PLANE, WIDE_W, plane = Plane.MORE)
    private fun globeKey() = Key("", KeyKind.GLOBE, 1f, glyph = Glyph.GLOBE)

    private fun spaceKey() = Key("", KeyKind.SPACE, SPACE_W)
    private fun deleteKey() = Key(DELETE_LABEL, KeyKind.BACKSPACE, WIDE_W)

    private fun commaKey() = Key(",", KeyKind.PUNCT, 1f)
    private fun periodKey() = Key(".", KeyKind.PUNCT, 1f)

    fun micKey() = Key("", KeyKind.MIC, 1f, glyph = Glyph.MIC)

    // One bottom row for every plane: the plane switch, a punctuation key, the globe, space,
    // another punctuation key, and enter.
    private fun bottomRow(action: Action, special: Key, left: Key = commaKey(), right: Key = periodKey())
        = listOf(special, left, globeKey(), spaceKey(), right, enterKey(action))

    /**
     * Only the newline key shows a glyph; every other action shows its label text.
     */
    private fun enterKey(action: Action): Key = if (action == Action.NEWLINE)
        Key("", KeyKind.ENTER, WIDE_W, glyph = Glyph.RETURN)
    else
        Key(action.label, KeyKind.ACTION, WIDE_W)

    // ---- the field's shape -----------------------------------------------------------------

    /** What kind of field this is, from its input type. */
    fun fieldKind(inputType: Int): FieldKind = when (inputType and InputType.TYPE_MASK_CLASS) {
        InputType.TYPE_CLASS_TEXT -> when (inputType and InputType.TYPE_MASK_VARIATION) {
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> FieldKind.EMAIL
            InputType.TYPE_TEXT_VARIATION_URI -> FieldKind.URI
            InputType.TYPE_TEXT_VARIATION_PASSWORD, InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> FieldKind.PASSWORD
            else -> FieldKind.TEXT
        }
        InputType.TYPE_CLASS_NUMBER ->
            if (inputType and InputType.TYPE_NUMBER_FLAG_DECIMAL != 0) FieldKind.DECIMAL else FieldKind.NUMBER
        InputType.TYPE_CLASS_PHONE -> FieldKind.PHONE
        // Date and time fields share the number pad.
        InputType.TYPE_CLASS_DATETIME -> FieldKind.NUMBER
        else -> FieldKind.TEXT
    }

    /** Shift defaults per field, not per character. */
    fun capsRule(inputType: Int): CapsRule {
        val inputClass = inputType and InputType.TYPE_MASK_CLASS
        // TYPE_NULL is let through. With no variation and no flags, it ends at Sentences.
        if (inputClass != InputType.TYPE_CLASS_TEXT && inputClass != InputType.TYPE_NULL) return CapsRule.None
        return when (inputType and InputType.TYPE_MASK_VARIATION) {
            InputType.TYPE_TEXT_VARIATION_URI,
            InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,
            InputType.TYPE_TEXT_VARIATION_FILTER,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD -> CapsRule.None
            else -> when {
                // Flags are checked from strongest down, so when several are set, characters beat
                // words and words beat sentences.
                inputType and InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS != 0 -> CapsRule.Characters
                inputType and InputType.TYPE_TEXT_FLAG_CAP_WORDS != 0 -> CapsRule.Words
                inputType and InputType.TYPE_TEXT_FLAG_CAP_SENTENCES != 0 -> CapsRule.Sentences
                else -> CapsRule.Sentences
            }
        }
    }

    /**
     * The enter key's action, from the field's `imeOptions`. A multiline text field, or one that
     * asks for no enter action, gets the newline key.
     */
    fun action(inputType: Int, imeOptions: Int): Action {
        // Infix and binds tighter than == and !=, so each mask is applied before the comparison.
        val multiline = inputType and InputType.TYPE_MASK_CLASS == InputType.TYPE_CLASS_TEXT &&
            inputType and InputType.TYPE_TEXT_FLAG_MULTI_LINE != 0
        // A multiline text field or the no-enter-action flag wins over whatever action imeOptions
        // names.
        if (multiline || imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) return Action.NEWLINE
        // Any other action, including none or unspecified, falls back to newline.
        return when (imeOptions and EditorInfo.IME_MASK_ACTION) {
            EditorInfo.IME_ACTION_SEARCH -> Action.SEARCH
            EditorInfo.IME_ACTION_SEND -> Action.SEND
            EditorInfo.IME_ACTION_GO -> Action.GO
            EditorInfo.IME_ACTION_NEXT -> Action.NEXT
            EditorInfo.IME_ACTION_PREVIOUS -> Action.PREVIOUS
            EditorInfo.IME_ACTION_DONE -> Action.DONE
            else -> Action.NEWLINE
        }
    }

    /** The simple page for ordinary text in the simple style, the full rows for everything else. */
    fun rows(style: LayoutStyle, kind: FieldKind, action: Action = Action.NEWLINE): List<List<Key>> =
        if (style == LayoutStyle.SIMPLE && takesSimple(kind)) simplePlane() else fullRows(kind, action)

    /** Only ordinary text can enter simple mode. */
    fun takesSimple(kind: FieldKind): Boolean = kind == FieldKind.TEXT

    private fun fullRows(kind: FieldKind, action: Action = Action.NEWLINE): List<List<Key>> = when (kind) {
        FieldKind.TEXT -> textPlane(action)
        FieldKind.EMAIL -> textPlane(action, listOf("@"))
        FieldKind.URI -> textPlane(action, listOf("/"))
        FieldKind.PASSWORD -> textPlane(action)
        FieldKind.NUMBER -> numericPlane(action, "-", ".")
        FieldKind.DECIMAL -> numericPlane(action, "-", ".")
        FieldKind.PHONE -> numericPlane(action, "+", "#")
    }

    private fun numericPlane(action: Action, left: String, right: String): List<List<Key>> = listOf(
        digitRow("123"),
        digitRow("456"),
        digitRow("7890") + deleteKey(),
        bottomRow(action, layerToLetters(), Key(left, KeyKind.PUNCT, 1f), Key(right, KeyKind.PUNCT, 1f)),
    )

    private fun textPlane(action: Action, context: List<String> = emptyList()): List<List<Key>> {
        val (top, mid, low) = letterRows
        // The field's own symbol, if it has one, takes the comma's place.
        val pct = context.firstOrNull()?.let { Key(it, KeyKind.PUNCT, 1f) } ?: commaKey()
        return listOf(
            letters(top, LETTER_W),
            letters(mid, LETTER_W),
            listOf(Key("", KeyKind.SHIFT, WIDE_W, glyph = Glyph.SHIFT)) + letters(low, LETTER_W) + listOf(deleteKey()),
            bottomRow(action, layerToNumbers(), pct, periodKey()),
        )
    }

    /** The simple page: a microphone row and a row of controls. */
    private fun simplePlane(): List<List<Key>> =
        listOf(
            listOf(micKey()),
            listOf(
                Key(KEYS_LABEL, KeyKind.LAYOUT, WIDE_W),
                spaceKey(),
                periodKey(),
                deleteKey(),
            ),
        )

    fun bar(
        style: LayoutStyle,
        kind: FieldKind = FieldKind.TEXT,
        plane: Plane? = null,
        cameFrom: Plane? = null,
        dictating: Boolean = false,
    ): Bar {
        // The microphone needs the full style, a field that allows it, and a page other than
        // emoji.
        val mic = if (style == LayoutStyle.FULL && hasMic(kind) && plane != Plane.EMOJI) {
            BarControl("", MIC_DESCRIPTION, BarAction.MIC, Glyph.MIC)
        } else null
        val cancel = if (dictating) BarControl("", CANCEL_DESCRIPTION, BarAction.CANCEL, Glyph.CANCEL) else null
        val emoji = if (style == LayoutStyle.FULL) emojiControl(kind, plane, cameFrom) else null
        val keys = if (style == LayoutStyle.FULL && takesSimple(kind) && plane != Plane.EMOJI) {
            BarControl(KEYS_LABEL, SIMPLE_DESCRIPTION, BarAction.KEYS)
        } else null
        val settings = BarControl(SETTINGS_LABEL, SETTINGS_DESCRIPTION, BarAction.SETTINGS)
        // Controls keep this order. Settings is always present, and cancel shows whenever
        // dictation runs, in either style.
        return Bar("", listOfNotNull(mic, cancel, emoji, keys, settings))
    }

    private fun emojiControl(kind: FieldKind, plane: Plane?, cameFrom: Plane?) =
        if (plane == Plane.EMOJI) backControl(kind, cameFrom) else
            BarControl(EMOJI_LABEL, EMOJI_DESCRIPTION, BarAction.EMOJI, plane = Plane.EMOJI)

    // The way back from the emoji page leads to the plane it was opened from.
    private fun backControl(kind: FieldKind, to: Plane?): BarControl {
        val (label, what) = when (to) {
            Plane.SYMBOLS -> layerToNumbers().label to "the numbers"
            Plane.MORE -> layerToMore().label to "the symbols"
            // In a digit field the base page is the numeric pad. The way back is therefore
            // labelled as numbers, while still leading to the given plane.
            Plane.LETTERS, null -> if (takesDigits(kind)) layerToNumbers().label to "the numbers" else layerToLetters().label to "the letters"
            Plane.EMOJI -> if (takesDigits(kind)) layerToNumbers().label to "the numbers" else layerToLetters().label to "the letters"
        }
        // The back control reuses the emoji action, and its plane, possibly null, is where it
        // leads.
        return BarControl(label, "Show $what", BarAction.EMOJI, plane = to)
    }

    private fun takesDigits(kind: FieldKind): Boolean =
        kind == FieldKind.NUMBER || kind == FieldKind.DECIMAL || kind == FieldKind.PHONE

    // A password field gets no microphone.
    fun hasMic(kind: FieldKind): Boolean = kind != FieldKind.PASSWORD

    // ---- the pages that aren't letters ------------------------------------------------------

    private fun symbolKeys(s: String) = s.map { Key(it.toString(), KeyKind.PUNCT, 1f) }

    fun rows(plane: Plane, action: Action, emoji: List<String> = emptyList()): List<List<Key>> = when (plane) {
        Plane.SYMBOLS -> numbersPage(action)
        Plane.MORE -> symbolsPage(action)
        // LETTERS always gives the plain text rows, without the @ or / that a field kind adds in
        // fullRows.
        Plane.LETTERS -> textPlane(action)
        Plane.EMOJI -> emojiRows(action, emoji)
    }

    // The number pad: narrow keys on both sides of each digit row.
    private fun numbersPage(action: Action): List<List<Key>> = listOf(
        listOf(stripKey("+")) + symbolKeys("123") + listOf(sideKey("%")),
        listOf(stripKey("-")) + symbolKeys("456") + listOf(enterKey(action)),
        listOf(stripKey("/")) + symbolKeys("789") + listOf(deleteKey()),
        listOf(
            layerToLetters(),
            commaKey(),
            Key("!?#", KeyKind.PLANE, WIDE_W, plane = Plane.MORE),
            Key("0", KeyKind.PUNCT, SPACE_W),
            Key("=", KeyKind.PUNCT, 1f),
            periodKey(),
            globeKey(),
        ),
    )

    // The symbols page: 10 / 10 / 9 / 7.
    private fun symbolsPage(action: Action): List<List<Key>> = listOf(
        symbolKeys("1234567890"),
        symbolKeys("@#\$_&-+()/"),
        listOf(layerToNumbers()) + symbolKeys("*\"':;!?") + listOf(deleteKey()),
        listOf(
            layerToLetters(),
            commaKey(),
            Key("1234", KeyKind.PLANE, WIDE_W, plane = Plane.SYMBOLS),
            spaceKey(),
            periodKey(),
            globeKey(),
            enterKey(action),
        ),
    )

    /**
     * On the number pad every row spans the full width, so a digit's width depends on its
     * neighbours. The first row weighs 4.24 and the second 5.19, giving about 87 and 71 of width
     * per unit of weight at width 400.
     */
    private fun stripKey(label: String) = Key(label, KeyKind.PUNCT, NARROW_W)

    private fun sideKey(label: String) = Key(label, KeyKind.PUNCT, NARROW_W)

    private fun emojiRows(action: Action, emoji: List<String>): List<List<Key>> {
        // Three rows of eight; missing entries are blank keys, extra entries are dropped.
        val keys = (0 until EmojiPaging.PER_PAGE).map { Key(emoji.getOrNull(it) ?: "", KeyKind.EMOJI, 1f) }.chunked(EmojiPaging.PER_ROW)
        // 24 entries always make exactly three rows of eight, so last() exists. Delete is added to
        // the third row, making it nine keys.
        return keys.dropLast(1) + listOf(keys.last() + deleteKey()) + listOf(bottomRow(action, layerToLetters()))
    }

    // ---- rendering data -------------------------------------------------------------------

    /** The accents [letter] has in [language], or none. */
    fun accents(language: String, letter: String): List<String> =
        LANGUAGE_ACCENTS[language]?.get(letter.lowercase())?.map(Char::toString).orEmpty()

    /**
     * Every accent the hold offers, across all accent languages, de-duplicated in the order
     * found, and upper-cased while shift is on.
     */
    fun alternates(key: String, shift: Shift = Shift.OFF): List<String> {
        // Languages are visited in the map's insertion order: Spanish, French, then German. For
        // "u" that gives ú, ü, ù, û, and the German ü is dropped as a repeat.
        val found = accentLanguages.flatMap { accents(it, key) }.distinct()
        // Upper-casing can lengthen an entry: ß becomes "SS".
        return if (shift == Shift.OFF) found else found.map { it.uppercase() }
    }

    // The digit a top-row letter types when held.
    private val HOLD_DIGITS = mapOf("q" to "1", "w" to "2", "e" to "3", "r" to "4", "t" to "5", "y" to "6", "u" to "7", "i" to "8", "o" to "9", "p" to "0")

    /**
     * Only the top-row letters have a hold digit, looked up by the lowercase label they were built
     * with.
     */
    fun holdChar(key: Key): String? = if (key.kind == KeyKind.LETTER) HOLD_DIGITS[key.label] else null

    /** The key face. Letters are what the shift state makes them; everything else is itself. */
    fun label(key: Key, shift: Shift): String = when {
        key.glyph != null -> "" // a glyph IS the face; a label under one is noise
        key.kind == KeyKind.LETTER && shift != Shift.OFF -> key.label.uppercase()
        else -> key.label
    }

    /** Label text size by key kind. */
    fun textSize(key: Key): Float = when (key.kind) {
        KeyKind.LETTER -> 25f
        KeyKind.EMOJI -> 20f
        KeyKind.ACTION -> 15f
        KeyKind.PLANE, KeyKind.LAYOUT -> 19f
        else -> 17f
    }

    /** Shift's face shows caps lock while locked; every other key keeps its own glyph. */
    fun glyph(key: Key, shift: Shift): Glyph? {
        if (key.glyph != Glyph.SHIFT) return key.glyph
        return if (shift == Shift.LOCKED) Glyph.CAPS else Glyph.SHIFT
    }

    // ---- the hit map ------------------------------------------------------------------------

    /** The label of the letter nearest to (x, y), or null when there is none. */
    fun letterAt(keys: List<Key>, boxes: List<KeyBox>, x: Float, y: Float): String? =
        keys.getOrNull(resolvedIndex(boxes, x, y, keys))?.label

    /**
     * The index of the box nearest to (x, y), by distance to the box's edge. With [keys], only
     * letters are candidates. -1 when nothing qualifies.
     */
    fun resolvedIndex(boxes: List<KeyBox>, x: Float, y: Float, keys: List<Key>? = null): Int {
        if (boxes.isEmpty()) return -1
        var best = -1
        var bestDistance = Float.MAX_VALUE
        for (index in boxes.indices) {
            // With keys, boxes past the end of the key list are never chosen.
            if (candidate(keys, index)) {
                val distance = boxes[index].distance(x, y)
                // The comparison is strict, so among equally near boxes the first in the list
                // wins. That includes a point lying inside several boxes.
                if (distance < bestDistance) {
                    best = index
                    bestDistance = distance
                }
            }
        }
        return best
    }

    private fun candidate(keys: List<Key>?, index: Int): Boolean =
        keys == null || keys.getOrNull(index)?.kind == KeyKind.LETTER

    /** Half the smaller side of the letter box under (x, y), or infinity when no letter holds it. */
    fun tapTravel(letters: Map<Char, KeyBox>, x: Float, y: Float): Float =
        letters.values.firstOrNull { it.holds(x, y) }?.let { minOf(it.width, it.height) * 0.5f } ?: Float.POSITIVE_INFINITY

    /** Whether (x, y) lies in the space row between the space bar and the key after it, plus [drift]. */
    fun grazesSpace(keys: List<Key>, boxes: List<KeyBox>, x: Float, y: Float, drift: Float): Boolean {
        // With no space key the index is -1, and the lookup below yields null.
        val index = keys.indexOfFirst { it.kind == KeyKind.SPACE }
        val space = boxes.getOrNull(index) ?: return false
        // The key after space must sit in the same row. If space is last in its row, nothing
        // grazes.
        val next = boxes.getOrNull(index + 1)?.takeIf { it.top == space.top } ?: return false
        // The band starts at space's right edge and runs drift past the next key's left edge, into
        // that key.
        return y in space.top..<space.bottom && x in space.right..<next.left + drift
    }

    data class Bar(val status: String, val controls: List<BarControl>)
    enum class BarAction { SETTINGS, MIC, EMOJI, KEYS, CANCEL }
    data class BarControl(
        val label: String,
        val description: String,
        val action: BarAction,
        val glyph: Glyph? = null,
        val plane: Plane? = null,
    )
    data class KeyGeometry(val rowHeight: Int, val rowGap: Int)

    /** A key's hit box. */
    data class KeyBox(val left: Float, val top: Float, val right: Float, val bottom: Float) {
        val centerX get() = (left + right) / 2f
        val centerY get() = (top + bottom) / 2f
        val width get() = right - left
        val height get() = bottom - top

        /** Whether a point is inside the box; the right and bottom edges are exclusive. */
        fun holds(x: Float, y: Float) = x in left..<right && y in top..<bottom

        /** Squared distance from a point to the box's edge; zero inside. */
        fun distance(x: Float, y: Float): Float {
            // Unlike holds, this counts points on the right or bottom edge as inside.
            val dx = if (x < left) left - x else if (x > right) x - right else 0f
            val dy = if (y < top) top - y else if (y > bottom) y - bottom else 0f
            return dx * dx + dy * dy // no sqrt: only the ORDER is ever used
        }
    }

    /**
     * Lays [rows] out in a [width]-wide area, row by row. Rows made only of letters and shorter
     * than the longest letter row are centred with letter-sized keys; every other row spans the
     * width between the edge margins, split by key weight.
     */
    fun boxes(
        rows: List<List<Key>>,
        width: Float,
        height: Float,
        gap: Float = GAP,
        rowGap: Float = ROW_GAP,
        edgeMargin: Float = EDGE_MARGIN,
    ): List<KeyBox> {
        // A non-positive width or height lays out nothing.
        if (rows.isEmpty() || width <= 0f || height <= 0f) return emptyList()
        val available = (width - edgeMargin * 2f).coerceAtLeast(0f)
        val maxLetters = rows.maxOfOrNull { row -> row.count { it.kind == KeyKind.LETTER } } ?: 0
        // This is one letter key's width, taken from the longest letter row. At width 400 with the
        // default margin and gap, available is 390.8. Taking away 9 gaps of 5.3 leaves 343.1, so
        // each of 10 letters is 34.31 wide.
        val unit = if (maxLetters > 0) (available - (maxLetters - 1) * gap).coerceAtLeast(0f) / maxLetters else 0f
        return rows.flatMapIndexed { index, row ->
            if (row.isEmpty()) return@flatMapIndexed emptyList<KeyBox>()
            // Rows stack by index, so an empty row still takes its slot and pushes later rows down
            // while adding no boxes. The result therefore lines up one to one with the flattened
            // keys, which the index-based hit lookups rely on.
            val top = index * (height + rowGap)
            // The floor keeps a row whose weights sum to zero from dividing by zero.
            val weight = row.sumOf { it.weight.toDouble() }.toFloat().coerceAtLeast(0.001f)
            // Only a pure letter row shorter than the longest is centred, so the row with shift
            // and delete fills the width. The 9-letter row is 308.79 of keys plus 42.4 of gaps, so
            // it starts at 24.405 in a 400-wide area, whatever the edge margin.
            val centered = row.all { it.kind == KeyKind.LETTER } && row.size < maxLetters
            val gaps = (row.size - 1) * gap
            val useful = if (centered) unit * weight else (available - gaps).coerceAtLeast(0f)
            var left = if (centered) (width - useful - gaps) / 2f else edgeMargin
            val scale = useful / weight
            row.map { key ->
                val keyWidth = key.weight * scale
                // Each box starts where the previous one ended plus one gap, so keys are placed
                // strictly in list order.
                KeyBox(left, top, left + keyWidth, top + height).also { left += keyWidth + gap }
            }
        }
    }

    fun letterBoxes(keys: List<Key>, boxes: List<KeyBox>): Map<Char, KeyBox> =
        keys.withIndex()
            .mapNotNull { (index, key) ->
                val box = boxes.getOrNull(index)
                // Only single-character letter labels are mapped. If two letters share a label,
                // the later box wins.
                if (key.kind == KeyKind.LETTER && key.label.length == 1 && box != null) key.label[0] to box else null
            }
            .toMap()
}
