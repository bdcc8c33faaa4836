/*
 * Gives typed read and write access to values held in a PrefStore, with one property per key.
 * Every access reads the store; nothing is cached. Each getter supplies its own default when its
 * key is absent. Several setters remove the key on empty or null input, so an absent key means
 * unset. Some values are normalised on the way in or out, and the older keep-takes switch still
 * shapes the defaults for keeping takes.
 */
package app.inmost.settings

import app.inmost.keyboard.ImeMode
import app.inmost.keyboard.LayoutStyle
import app.inmost.keyboard.SuggestionMode
import app.inmost.keyboard.SuggestionStrip
import app.inmost.rewrite.RewriteBudget
import app.inmost.ui.Palette
import app.inmost.warmup.Warmup

/**
 * Typed access to the app's stored settings. Changes are reported through [observe].
 */
class AppPrefs(private val store: PrefStore) {

    /** The older keep-takes switch, which still decides the defaults below. */
    private val legacyKept: Boolean
        get() = store.getBoolean(LEGACY_KEEP_TAKES, true)

    /**
     * Until this key is written, the legacy switch decides the default. It is 0 when keep_takes is
     * true or missing, since that switch itself defaults to true, and 1 only when keep_takes is
     * stored as false.
     */
    var keepTakeDays: Int
        get() = store.getInt(KEEP_TAKE_DAYS, if (legacyKept) 0 else 1)
        set(value) = store.putInt(KEEP_TAKE_DAYS, value)

    /**
     * This default depends on whether the legacy key exists at all, not on its value. A store
     * holding keep_takes=false reads 10 here but 1 for keepTakeDays, while a store without that
     * key reads 0 for both.
     */
    var keepTakeCount: Int
        get() = store.getInt(KEEP_TAKE_COUNT, if (store.contains(LEGACY_KEEP_TAKES)) LEGACY_TAKE_COUNT else 0)
        set(value) = store.putInt(KEEP_TAKE_COUNT, value)

    var sendDeviceDetails: Boolean
        get() = store.getBoolean(SEND_DEVICE_DETAILS, true)
        set(value) = store.putBoolean(SEND_DEVICE_DETAILS, value)

    /** Which speech model, as an id. */
    var model: String
        get() = store.getString(MODEL, "whisper-tiny-en") ?: "whisper-tiny-en"
        set(value) = store.putString(MODEL, value)

    /** The rewrite switch. */
    var rewrite: Boolean
        get() = store.getBoolean(REWRITE, false)
        set(value) = store.putBoolean(REWRITE, value)

    /** Budget in milliseconds. */
    var rewritePreset: Int
        get() = store.getString(REWRITE_PRESET, null)?.toIntOrNull() ?: RewriteBudget.DEFAULT
        set(value) = store.putString(REWRITE_PRESET, value.toString())

    /** Which style is in effect. Null when unset or blank. */
    var rewriteStyle: String?
        get() = store.getString(REWRITE_STYLE, null)?.takeIf { it.isNotBlank() }
        set(value) {
            // Null removes the key, so the getter falls back to null. A blank string is written as
            // it is but still reads back as null.
            if (value == null) store.remove(REWRITE_STYLE) else store.putString(REWRITE_STYLE, value)
        }

    /** A chosen catalogue id, or null. */
    var rewriteModel: String?
        get() = store.getString(REWRITE_MODEL, null)
        set(value) {
            // Unlike rewriteStyle, the getter does not filter blanks, so a stored blank id comes
            // back as a blank string rather than null.
            if (value == null) store.remove(REWRITE_MODEL) else store.putString(REWRITE_MODEL, value)
        }

    /** The user's words document. Saving empty text removes it. */
    var words: String
        get() = store.getString(WORDS, "") ?: ""
        set(value) {
            // Empty text removes the key instead of storing it, so reading back gives the getter's
            // "" default.
            if (value.isEmpty()) store.remove(WORDS) else store.putString(WORDS, value)
        }

    /**
     * Follows the same rule as words: writing an empty string removes the key.
     */
    var ownWords: String
        get() = store.getString(OWN_WORDS, "") ?: ""
        set(value) {
            if (value.isEmpty()) store.remove(OWN_WORDS) else store.putString(OWN_WORDS, value)
        }

    /**
     * Follows the same rule as words: writing an empty string removes the key.
     */
    var watchedFixes: String
        get() = store.getString(WATCHED_FIXES, "") ?: ""
        set(value) {
            if (value.isEmpty()) store.remove(WATCHED_FIXES) else store.putString(WATCHED_FIXES, value)
        }

    var lastRewriteModel: String?
        get() = store.getString(LAST_REWRITE_MODEL, null)?.takeIf { it.isNotBlank() }
        set(value) {
            // Unlike the other nullable settings, null is written as "" rather than removing the
            // key. The getter's blank filter then turns that "" back into null.
            store.putString(LAST_REWRITE_MODEL, value ?: "")
        }

    /**
     * The previously active keyboard, or null if one was never recorded.
     */
    var previousIme: String?
        get() = store.getString(PREVIOUS_IME, null)?.takeIf { it.isNotEmpty() }
        set(value) = store.putString(PREVIOUS_IME, value ?: "")

    /**
     * Which warm-up flavour runs next, as an id. An unknown id falls back to the first flavour.
     */
    var warmupFlavour: String
        get() = store.getString(WARMUP_FLAVOUR, null)
            ?.takeIf { it in Warmup.FLAVOURS } ?: Warmup.FLAVOURS.first()
        set(value) = store.putString(WARMUP_FLAVOUR, value)

    /** Whether a finished take is written out. */
    var warmupCapture: Boolean
        get() = store.getBoolean(WARMUP_CAPTURE, true)
        set(value) = store.putBoolean(WARMUP_CAPTURE, value)

    /** The warm-up session in progress. Empty means none. */
    var warmupSession: String
        get() = store.getString(WARMUP_SESSION, "") ?: ""
        set(value) {
            if (value.isEmpty()) store.remove(WARMUP_SESSION) else store.putString(WARMUP_SESSION, value)
        }

    /**
     * Passes null to Palette.byId when nothing is stored. What a missing or unknown id turns into
     * is decided by byId.
     */
    var palette: Palette
        get() = Palette.byId(store.getString(PALETTE, null))
        set(value) = store.putString(PALETTE, value.id)

    /**
     * The keyboard's own palette, or null when none is set.
     */
    var keyboardPalette: Palette?
        get() = store.getString(KEYBOARD_PALETTE, null)?.let { id -> Palette.entries.firstOrNull { it.id == id } }
        set(value) {
            // On read, an id that matches no Palette entry gives null, the same as an unset key,
            // rather than any fallback palette.
            if (value == null) store.remove(KEYBOARD_PALETTE) else store.putString(KEYBOARD_PALETTE, value.id)
        }

    /**
     * Like palette, passes the raw stored id, or null, to ImeMode.byId.
     */
    var imeMode: ImeMode
        get() = ImeMode.byId(store.getString(IME_MODE, null))
        set(value) = store.putString(IME_MODE, value.id)

    /**
     * Like palette, passes the raw stored id, or null, to LayoutStyle.byId.
     */
    var layout: LayoutStyle
        get() = LayoutStyle.byId(store.getString(LAYOUT, null))
        set(value) = store.putString(LAYOUT, value.id)

    var showLiveWords: Boolean
        get() = store.getBoolean(LIVE_WORDS, true)
        set(value) = store.putBoolean(LIVE_WORDS, value)

    var autoStop: Boolean
        get() = store.getBoolean(AUTO_STOP, true)
        set(value) = store.putBoolean(AUTO_STOP, value)

    var haptics: Boolean
        get() = store.getBoolean(HAPTICS, true)
        set(value) = store.putBoolean(HAPTICS, value)

    var bubble: Boolean
        get() = store.getBoolean(BUBBLE, true)
        set(value) = store.putBoolean(BUBBLE, value)

    var bubbleDisclosure: Boolean
        get() = store.getBoolean(BUBBLE_DISCLOSURE, false)
        set(value) = store.putBoolean(BUBBLE_DISCLOSURE, value)

    var bubbleDisclosureDeclined: Boolean
        get() = store.getBoolean(BUBBLE_DISCLOSURE_DECLINED, false)
        set(value) = store.putBoolean(BUBBLE_DISCLOSURE_DECLINED, value)

    /** The bubble's position; [UNPLACED] until it is set. */
    var bubbleX: Int
        get() = store.getInt(BUBBLE_X, UNPLACED)
        set(value) = store.putInt(BUBBLE_X, value)

    /**
     * The X and Y positions are separate keys written independently, so one can be set while the
     * other still reads UNPLACED.
     */
    var bubbleY: Int
        get() = store.getInt(BUBBLE_Y, UNPLACED)
        set(value) = store.putInt(BUBBLE_Y, value)

    var copyInstead: Boolean
        get() = store.getBoolean(COPY_INSTEAD, false)
        set(value) = store.putBoolean(COPY_INSTEAD, value)

    /**
     * The count is clamped both when read and when written, so a stored value outside the range
     * still reads back clamped.
     */
    var suggestionCount: Int
        get() = SuggestionStrip.clamp(store.getInt(SUGGESTIONS, SuggestionStrip.DEFAULT))
        set(value) = store.putInt(SUGGESTIONS, SuggestionStrip.clamp(value))

    /**
     * Only writes are normalised through SuggestionMode.byId. A read returns the stored string
     * unchanged, even an id that byId would not accept.
     */
    var suggestionWhat: String
        get() = store.getString(SUGGESTION_MODE, null) ?: SuggestionMode.DEFAULT.id
        set(value) = store.putString(SUGGESTION_MODE, SuggestionMode.byId(value).id)

    var swipeDiary: Boolean
        get() = store.getBoolean(SWIPE_DIARY, false)
        set(value) = store.putBoolean(SWIPE_DIARY, value)

    /**
     * Hands the callback straight to the store and returns the function the store gives back.
     * Because every property reads the store on each access, a callback can read the new value at
     * once.
     */
    fun observe(onChange: (String) -> Unit): () -> Unit = store.observe(onChange)

    /** True while data under the older learning keys is still stored. */
    val hasLegacyLearning: Boolean
        get() = store.getString(LEGACY_LEXICON, null) != null ||
            store.getString(LEGACY_CORRECTIONS, null) != null

    /**
     * Removes the data stored under the older learning keys.
     */
    fun dropLegacyLearning() {
        // With both keys removed, hasLegacyLearning reads false afterwards.
        store.remove(LEGACY_LEXICON)
        store.remove(LEGACY_CORRECTIONS)
    }

    /**
     * These strings are the keys under which values are stored. Changing one leaves any value
     * saved under the old key unread, and getters fall back to their defaults.
     */
    companion object {
        const val PALETTE = "palette"
        const val KEYBOARD_PALETTE = "keyboard_palette"
        const val IME_MODE = "ime_mode"
        const val LAYOUT = "keyboard_layout"
        const val LIVE_WORDS = "live_words"
        const val AUTO_STOP = "auto_stop"
        const val HAPTICS = "haptics"
        const val SUGGESTIONS = "suggestions"
        const val SUGGESTION_MODE = "suggestion_mode"
        const val SWIPE_DIARY = "swipe_diary"
        const val WORDS = "words_document"
        const val KEEP_TAKE_DAYS = "keep_take_days"
        const val KEEP_TAKE_COUNT = "keep_take_count"
        /**
         * Unlike its neighbours, this is a count, not a key. keepTakeCount uses it as its default
         * while keep_takes is stored.
         */
        const val LEGACY_TAKE_COUNT = 10
        const val LEGACY_KEEP_TAKES = "keep_takes"
        const val LEGACY_LEXICON = "personal_lexicon"
        const val LEGACY_CORRECTIONS = "learned_corrections"
        const val SEND_DEVICE_DETAILS = "send_device_details"
        const val OWN_WORDS = "own_words"
        const val WATCHED_FIXES = "watched_fixes"
        const val LAST_REWRITE_MODEL = "last_rewrite_model"
        const val WARMUP_FLAVOUR = "warmup_flavour"
        const val WARMUP_CAPTURE = "warmup_capture"
        const val WARMUP_SESSION = "warmup_session"
        const val MODEL = "model"
        const val REWRITE = "rewrite"
        const val REWRITE_PRESET = "rewrite_preset"
        const val REWRITE_STYLE = "rewrite_style"
        const val REWRITE_MODEL = "rewrite_model"
        const val PREVIOUS_IME = "previous_ime"
        const val BUBBLE = "bubble"
        const val BUBBLE_DISCLOSURE = "bubble_disclosure"
        const val BUBBLE_DISCLOSURE_DECLINED = "bubble_disclosure_declined"
        const val BUBBLE_X = "bubble_x"
        const val BUBBLE_Y = "bubble_y"
        const val COPY_INSTEAD = "copy_instead"

        /** A position that has never been written. */
        const val UNPLACED = -1
    }
}
