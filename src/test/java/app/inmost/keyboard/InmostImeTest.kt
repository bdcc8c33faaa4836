/*
 * Robolectric tests of the keyboard's typing: keys, shift and caps, symbol and emoji planes, holds
 * and repeats, field-shaped layouts, text rules and switching input methods. bind() builds a new
 * InmostIme over an EditText with the given inputType, imeOptions, text and stored layout style.
 * It binds the keyboard as the system does and measures it 1080 px wide. Touches go to keyArea at
 * a key's centre, so the area's own routing picks the key. hold() keeps the finger down for some
 * main-looper time, then lays out again, since a tap can change which keys show.
 */
package app.inmost.keyboard

import android.Manifest
import android.animation.ValueAnimator
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InmostImeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(SharedPrefsStore(app))
    private lateinit var ime: InmostIme
    private lateinit var field: EditText
    private lateinit var info: EditorInfo
    private lateinit var board: View

    /** Binds the keyboard to a text field the way the system does, and lays out its keys. */
    private fun bind(
        inputType: Int = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
        imeOptions: Int = 0, text: String = "", style: LayoutStyle = LayoutStyle.FULL,
    ) {
        // Stored before the service is created, so the keyboard builds this style.
        prefs.layout = style
        field = EditText(app).apply {
            // this. is needed because the parameters share the property names.
            this.inputType = inputType; this.imeOptions = imeOptions; setText(text); setSelection(text.length)
        }
        // Kept so that start() can restart the same field.
        info = EditorInfo()
        ime = Robolectric.buildService(InmostIme::class.java).create().get()
        board = ime.bindTo(field, info)
        // Measuring gives every key bounds, which touch() needs for its coordinates.
        board.layOut()
    }

    private fun start(info: EditorInfo, restarting: Boolean = false) {
        // Starts the field again and then lays out, because a new field can change the keys.
        ime.onStartInputView(info, restarting)
        layout()
    }

    private fun layout() = board.layOut()

    /**
     * Every child of the key area is a TextView tagged with its Key; labels and kinds come from
     * that tag, not from the shown text.
     */
    private fun keys() = ime.keyArea!!.let { a -> (0 until a.childCount).map { a.getChildAt(it) as TextView } }
    private fun labels() = keys().map { (it.tag as Key).label }
    private fun key(label: String) = keys().first { (it.tag as Key).label == label }
    private fun kind(kind: KeyKind) = keys().first { (it.tag as Key).kind == kind }
    /**
     * Searches from the bar row's second child; first throws when nothing matches, so a lookup
     * also asserts that the control is there.
     */
    private fun control(said: String) = ime.barRow!!.let { r -> (1 until r.childCount).map(r::getChildAt) }
        .first { it.contentDescription == said }
    private fun strip() = (0 until ime.stripRow.childCount).map { (ime.stripRow.getChildAt(it) as TextView).text.toString() }
    private fun text() = field.text.toString()
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A finger on the key area at [view]'s centre, routed by the area as a real touch is. */
    private fun touch(view: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        // left, right, top and bottom are in the key area's own frame, which is the frame its
        // dispatchTouchEvent expects.
        val x = (view.left + view.right) / 2f
        val y = (view.top + view.bottom) / 2f
        ime.keyArea!!.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    private fun hold(view: View, ms: Long) {
        // Lays out again after the lift, since shift or a plane key may replace the key views, and
        // those need bounds before the next touch.
        touch(view, MotionEvent.ACTION_DOWN); idle(ms); touch(view, MotionEvent.ACTION_UP); layout()
    }

    private fun tap(view: View) = hold(view, 0)
    private fun tap(vararg labels: String) = labels.forEach { tap(key(it)) }

    @Test
    fun typesDeletesSpacesAndActsOnReturn() {
        var acted = -1
        bind(imeOptions = EditorInfo.IME_ACTION_SEND)
        // Records which action id the field receives.
        field.setOnEditorActionListener { _, id, _ -> acted = id; true }
        assertTrue(board.measuredHeight > 0)
        // Typing h, i, x, then backspace and space, leaves "Hi ": sentence caps raise the h, and
        // backspace removes the x.
        tap("h", "i", "x")
        tap(kind(KeyKind.BACKSPACE))
        tap(kind(KeyKind.SPACE))
        assertEquals("Hi ", text())
        // The action key takes its label from IME_ACTION_SEND and sends that id.
        assertEquals("Send", kind(KeyKind.ACTION).text)
        tap(kind(KeyKind.ACTION))
        assertEquals(EditorInfo.IME_ACTION_SEND, acted)

        bind(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        // A multi-line field gets an enter key that types a newline.
        tap(kind(KeyKind.ENTER))
        assertEquals("\n", text())
    }

    @Test
    fun fieldsShapeTheKeysAndTheStyleIsChosen() {
        // Email fields offer @, web addresses offer /, number fields start with 1, 2, 3 and have
        // no letters, and phone fields offer + and #.
        bind(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        assertTrue("@" in labels())
        bind(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        assertTrue("/" in labels())
        bind(InputType.TYPE_CLASS_NUMBER)
        assertEquals(listOf("1", "2", "3"), labels().take(3))
        assertFalse("q" in labels())
        bind(InputType.TYPE_CLASS_PHONE)
        assertTrue("+" in labels() && "#" in labels())
        bind()
        // Plain text shows the Microphone control, since control throws when it's missing;
        // password fields show none.
        control("Microphone")
        bind(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        assertTrue(ime.barRow!!.let { r -> (1 until r.childCount).none { r.getChildAt(it).contentDescription == "Microphone" } })

        // The settings page's choice, then the ⌨ key and the ⌨ bar control.
        bind(style = LayoutStyle.SIMPLE)
        // The simple style has these five keys, in this order.
        assertEquals(listOf(KeyKind.MIC, KeyKind.LAYOUT, KeyKind.SPACE, KeyKind.PUNCT, KeyKind.BACKSPACE),
            keys().map { (it.tag as Key).kind })
        // The layout key switches to full and stores it; the bar control goes back to simple.
        tap(kind(KeyKind.LAYOUT))
        assertEquals(LayoutStyle.FULL, prefs.layout)
        assertTrue("q" in labels())
        control("Show the simple keyboard").performClick()
        assertEquals(LayoutStyle.SIMPLE, prefs.layout)
        assertFalse("q" in labels())
    }

    @Test
    fun symbolPlanesAreRememberedForTheSameKindOfField() {
        bind()
        // 123 opens a symbol plane with %, !?# opens the next with * and @, and 1234 returns to
        // the first.
        tap("123")
        assertTrue("%" in labels())
        tap("!?#")
        assertTrue("*" in labels() && "@" in labels())
        tap("1234")
        assertTrue("%" in labels())
        // Restarting the same field keeps the plane, while an email field starts on letters.
        start(info, restarting = true)
        assertTrue("%" in labels())
        start(EditorInfo().apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS })
        assertTrue("q" in labels() && "@" in labels())
    }

    @Test
    fun shiftCapsLockAndCapitalsAtSentenceStarts() {
        bind()
        // An empty field with sentence caps starts shifted, so the q key shows Q; after the H it
        // is lower case.
        assertEquals("Q", key("q").text)
        tap("h")
        assertEquals("q", key("q").text)
        // Shift raises one letter, I, and then j is lower case. Two taps lock caps for O and K,
        // and another tap unlocks for a. After ". " the next letter is raised again, giving
        // "HIjOKa. B".
        tap(kind(KeyKind.SHIFT))
        tap("i", "j")
        assertEquals("HIj", text())
        tap(kind(KeyKind.SHIFT)); tap(kind(KeyKind.SHIFT))
        assertEquals("Caps lock on", kind(KeyKind.SHIFT).contentDescription)
        tap("o", "k")
        tap(kind(KeyKind.SHIFT))
        tap("a", ".")
        tap(kind(KeyKind.SPACE))
        tap("b")
        assertEquals("HIjOKa. B", text())
    }

    @Test
    fun holdingKeysGivesAccentsDigitsRepeatsAndWordDeletes() {
        bind(text = "a")
        // Pressing shows the key in the preview, and lifting clears it.
        touch(key("s"), MotionEvent.ACTION_DOWN)
        assertEquals("s", (board as KeyboardColumn).preview.shown?.label)
        touch(key("s"), MotionEvent.ACTION_UP)
        assertNull((board as KeyboardColumn).preview.shown)
        touch(key("e"), MotionEvent.ACTION_DOWN)
        // Held for HOLD_MS, e offers its accents and 3 in the strip; lifting still types e.
        idle(Repeater.HOLD_MS)
        assertEquals(listOf("é", "è", "ê", "ë", "3"), strip())
        touch(key("e"), MotionEvent.ACTION_UP)
        assertEquals("ase", text())
        // Tapping the first offer replaces the e with é, and holding q types its digit, 1.
        ime.stripRow.getChildAt(0).performClick()
        hold(key("q"), Repeater.HOLD_MS)
        assertEquals("asé1", text())

        // ⌫ at once, then eight single repeats, then by words: each emoji is one.
        bind(text = "x " + "👍".repeat(12))
        // Robolectric's animation frames move its clock on, so the repeats are timed with animations off.
        ValueAnimator.setDurationScale(0f)
        // Of twelve emoji, one goes on the press, one at HOLD_MS and seven more at EVERY_MS, so
        // nine go and three remain.
        touch(kind(KeyKind.BACKSPACE), MotionEvent.ACTION_DOWN)
        idle(Repeater.HOLD_MS + 7 * Repeater.EVERY_MS)
        assertEquals("x " + "👍".repeat(3), text())
        // One more interval, the lift and a further HOLD_MS leave only "x ".
        idle(Repeater.EVERY_MS)
        touch(kind(KeyKind.BACKSPACE), MotionEvent.ACTION_UP)
        idle(Repeater.HOLD_MS)
        assertEquals("x ", text())
        // Holding space for HOLD_MS + EVERY_MS adds three spaces.
        hold(kind(KeyKind.SPACE), Repeater.HOLD_MS + Repeater.EVERY_MS)
        assertEquals("x    ", text())
    }

    @Test
    fun emojiGroupsPagesTapsAndWholeDeletes() {
        bind()
        control("Emoji").performClick()
        // Pages hold 24 emoji, and the first page of smileys shows first.
        val set = EmojiSet.of(ime)
        assertEquals(set.page(EmojiGroup.SMILEYS, 0), labels().take(24))
        val groups = ime.emojiGroupRow!!
        (0 until groups.childCount).map(groups::getChildAt).first { it.contentDescription == "Animals and nature" }.performClick()
        assertEquals(set.emoji(EmojiGroup.ANIMALS)[0], labels()[0])
        (groups.getChildAt(groups.childCount - 1) as android.view.ViewGroup).getChildAt(2).performClick()
        assertEquals(set.emoji(EmojiGroup.ANIMALS)[24], labels()[0])
        // Tapping types that emoji.
        tap(keys()[0])
        assertEquals(set.emoji(EmojiGroup.ANIMALS)[24], text())
        (0 until groups.childCount).map(groups::getChildAt).first { it.contentDescription == "Symbols" }.performClick()
        tap(keys()[0])
        // Backspace removes the whole symbol just typed, leaving the emoji.
        tap(kind(KeyKind.BACKSPACE))
        assertEquals(set.emoji(EmojiGroup.ANIMALS)[24], text())
        // The bar control returns to letters.
        control("Show the letters").performClick()
        assertTrue("q" in labels())
    }

    @Test
    fun textRules() {
        bind()
        tap("d", "o", "n", "t")
        tap(kind(KeyKind.SPACE))
        tap("i", "t")
        tap(kind(KeyKind.SPACE))
        // "dont" becomes "Don't", and the period after "it " takes the space's place, giving
        // "Don't it.".
        tap(".")
        assertEquals("Don't it.", text())
        bind(InputType.TYPE_CLASS_NUMBER)
        // A number field keeps only the digits of inserted text, so the words, the comma and the
        // decimal point go: "1235".
        ime.insert("call 12, then 3.5")
        assertEquals("1235", text())
    }

    @Test
    fun globePicksAKeyboardHoldGoesBackAndTheGearOpensSettings() {
        val other = InputMethodInfo("com.other", "com.other.Keys", "Other", null)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "com.first/.Keys")
        // Binding records the current default keyboard as the previous one.
        bind()
        assertEquals("com.first/.Keys", prefs.previousIme)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, other.id)
        // A change to the default, announced through the content resolver and run by idle(0),
        // updates the previous keyboard.
        app.contentResolver.notifyChange(Settings.Secure.getUriFor(Settings.Secure.DEFAULT_INPUT_METHOD), null)
        idle(0)
        assertEquals(other.id, prefs.previousIme)

        val asked = mutableListOf<String>()
        val service = Class.forName("com.android.internal.view.IInputMethodManager")
        val invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker")
        val was = ReflectionHelpers.getStaticField<Any>(invoker, "sServiceCache")
        // Swaps the framework's cached input method manager for a proxy that records method names
        // and returns null; finally restores the cache so later tests get the real one.
        ReflectionHelpers.setStaticField(invoker, "sServiceCache",
            Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { _, m, _ -> asked += m.name; null })
        try {
            tap(kind(KeyKind.GLOBE))
        } finally {
            ReflectionHelpers.setStaticField(invoker, "sServiceCache", was)
        }
        // The globe tap asks the system for the keyboard picker.
        assertTrue("showInputMethodPickerFromClient" in asked)

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(listOf(other))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, "app.inmost.android/app.inmost.keyboard.InmostIme")
        // With permission to write secure settings and the other keyboard enabled, holding the
        // globe sets the default back to the previous keyboard.
        hold(kind(KeyKind.GLOBE), Repeater.HOLD_MS)
        assertEquals(other.id, Settings.Secure.getString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD))

        // The gear control opens the settings activity.
        control("Inmost settings").performClick()
        assertEquals("app.inmost.settings.SettingsActivity", shadowOf(app).nextStartedActivity.component?.className)
    }
}
