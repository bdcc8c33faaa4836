/*
 * Drives SettingsActivity page by page: the index and its search, the dictation model table, and
 * the keyboard, recordings, theme, bubble, privacy, about, account and troubleshooting pages. The
 * tests assert that taps write AppPrefs and that the shown text follows files on disk and
 * permission grants. The helpers gather the text of every TextView under the decor view. tap()
 * climbs from the matching text to the nearest clickable or long-clickable ancestor, so controls
 * are addressed by their visible text. Pages open either from an intent naming a page or by
 * navigation, and back returns to the index before finishing.
 */
package app.inmost.settings

import android.Manifest
import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.inmost.accounts.AccountActivity
import app.inmost.accounts.Accounts
import app.inmost.billing.CloudPlans
import app.inmost.billing.PurchaseActivity
import app.inmost.engines.ModelStore
import app.inmost.engines.ModelTable
import app.inmost.engines.Models
import app.inmost.home.BubbleDisclosureActivity
import app.inmost.keyboard.ImeMode
import app.inmost.keyboard.LayoutStyle
import app.inmost.swipe.SwipeDiary
import app.inmost.ui.Palette
import com.android.internal.view.menu.MenuBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = AppPrefs(SharedPrefsStore(app))

    /**
     * A null page starts the activity without an intent naming a page, which opens the index.
     */
    private fun open(page: SettingsPage? = null): SettingsActivity =
        Robolectric.buildActivity(SettingsActivity::class.java, page?.let { SettingsActivity.intent(app, it) })
            .setup().get()

    /**
     * Only TextViews contribute text, and groups are searched child by child in order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        is TextView -> listOf(v.text.toString())
        else -> emptyList()
    }

    private fun shown(a: Activity) = texts(a.window.decorView)

    private fun find(v: View, text: String): TextView? = when (v) {
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), text) }
        is TextView -> v.takeIf { it.text.toString() == text }
        else -> null
    }

    /** Clicks the nearest view holding [text] that takes clicks. */
    private fun tap(a: Activity, text: String, long: Boolean = false) {
        // If the text is not found, the error lists everything shown, so a failure says what was
        // on screen.
        var v: View = find(a.window.decorView, text) ?: error("no \"$text\" in ${shown(a)}")
        while (!(if (long) v.isLongClickable else v.hasOnClickListeners())) v = v.parent as View
        if (long) v.performLongClick() else v.performClick()
    }

    @Test
    fun indexListsPagesSearchOpensThemAndBackLeads() {
        val a = open()
        val index = shown(a)
        INDEX_ROWS.forEach { assertTrue(it.title, it.title in index) }
        assertTrue("Cyberpunk" in index)
        assertTrue("Inmost 0.3.23" in index)
        assertTrue("Forever" in index)

        // The search ignores case and the circumflex, so "SWÎPES" finds the diary switch.
        a.searchFieldView!!.setText("SWÎPES")
        assertTrue("Keep a diary of my swipes" in shown(a))
        a.searchFieldView!!.setText("zzz")
        assertTrue("Nothing in Settings matches that." in shown(a))
        a.searchFieldView!!.setText("licen")
        tap(a, "Licenses")
        assertEquals(SettingsPage.About, a.page)
        assertTrue("Licenses" in shown(a))

        // Back from a page opened by search returns to the index with the search field emptied.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(SettingsPage.Index, a.page)
        assertEquals("", a.searchFieldView!!.text.toString())
        tap(a, "Theme")
        assertEquals(SettingsPage.Theme, a.page)
        a.onBackPressedDispatcher.onBackPressed()
        // The first back goes from Theme to the index, and the second finishes the activity.
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)

        val direct = open(SettingsPage.Troubleshooting)
        assertTrue("GRANTS" in shown(direct))
        // Even when opened straight onto a page, back leads to the index instead of finishing.
        direct.onBackPressedDispatcher.onBackPressed()
        assertEquals(SettingsPage.Index, direct.page)
    }

    @Test
    fun dictationPageSortsPicksAndWritesTheOutputChoices() {
        val store = ModelStore.of(app)
        val base = Models.base
        val dir = store.dir(base).apply { mkdirs() }
        // Installs the base model as a finished download would leave it: sparse files at their
        // pinned sizes and a VERIFIED marker with its id.
        for (f in base.files) RandomAccessFile(File(dir, f.name), "rw").use { it.setLength(f.bytes) }
        File(dir, ModelStore.VERIFIED).apply { writeText(base.id); setLastModified(System.currentTimeMillis() + 1000) }

        val a = open(SettingsPage.Dictation)
        assertTrue(Models.bundled.name in shown(a))
        tap(a, "Sort")
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu as MenuBuilder
        // The menu item is picked by ordinal, so the menu's items must be in ModelTable.Order's
        // order.
        menu.performItemAction(menu.getItem(ModelTable.Order.SIZE.ordinal), 0)
        assertEquals(ModelTable.Order.SIZE, a.modelOrder)
        val names = shown(a).filter { n -> Models.all.any { it.name == n } }
        // The table lists only the non-cloud models, in the same order ModelTable.ordered gives by
        // size.
        assertEquals(ModelTable.ordered(Models.all.filter { !it.cloud }, ModelTable.Order.SIZE).map { it.name }, names)

        tap(a, base.name)
        assertEquals(base.id, prefs.model)
        assertTrue("IN USE" in shown(a))

        // Each of these controls is tapped once from its default, and the assertions below show
        // the value each tap leaves.
        tap(a, "Show the words as I speak")
        tap(a, "Copy instead of typing")
        tap(a, ImeMode.PREVIEW.label)
        tap(a, "Only when I tap stop")
        assertFalse(prefs.showLiveWords)
        assertTrue(prefs.copyInstead)
        assertEquals(ImeMode.PREVIEW, prefs.imeMode)
        assertFalse(prefs.autoStop)
    }

    @Test
    fun keyboardRecordingsAndThemeWriteTheirSettings() {
        // The diary holds two lines (6 bytes), which the card reports as "2 (0 KB)".
        val diary = File(app.filesDir, SwipeDiary.FILE).apply { writeText("{}\n{}\n") }
        val keyboard = open(SettingsPage.Keyboard)
        // One tap on "Vibrate on each key" leaves haptics off, and "7" sets the suggestion count.
        listOf("Full", "Vibrate on each key", "Offer corrections for what I typed", "7", "Midnight",
            "Keep a diary of my swipes").forEach { tap(keyboard, it) }
        assertEquals(LayoutStyle.FULL, prefs.layout)
        assertFalse(prefs.haptics)
        assertEquals("corrections", prefs.suggestionWhat)
        assertEquals(7, prefs.suggestionCount)
        assertEquals(Palette.MIDNIGHT, prefs.keyboardPalette)
        assertTrue(prefs.swipeDiary)
        assertTrue("Swipes kept: 2 (0 KB)." in shown(keyboard))
        tap(keyboard, "Delete my swipe diary")
        assertFalse(diary.exists())
        assertTrue("No swipes are kept." in shown(keyboard))

        val kept = File(app.filesDir, "kept-takes").apply { mkdirs() }
        // A 2048-byte recording is reported as "2 KB".
        File(kept, "take-1.wav").writeBytes(ByteArray(2048))
        val recordings = open(SettingsPage.Recordings)
        tap(recordings, "7 days")
        tap(recordings, "50 recordings")
        assertEquals(7, prefs.keepTakeDays)
        assertEquals(50, prefs.keepTakeCount)
        assertTrue("1 kept, 2 KB." in shown(recordings))
        tap(recordings, "Delete kept recordings")
        assertFalse(kept.exists())
        assertTrue("No recordings are kept." in shown(recordings))

        val theme = open(SettingsPage.Theme)
        tap(theme, Palette.BUSINESS.label)
        assertEquals(Palette.BUSINESS, prefs.palette)
        // The chosen palette's ink becomes the scroll's background, and the row holding its label
        // is marked selected two levels up.
        assertEquals(Palette.BUSINESS.ink, (theme.scroll.background as ColorDrawable).color)
        assertTrue(find(theme.scroll, Palette.BUSINESS.label)!!.let { (it.parent.parent as View).isSelected })
    }

    @Test
    fun bubblePrivacyAboutAccountAndTroubleshootingShowAndOpen() {
        val bubble = open(SettingsPage.Bubble)
        // Before consent, the bubble page sends the user to the disclosure activity.
        tap(bubble, "Before you turn on dictation")
        assertEquals(BubbleDisclosureActivity::class.java.name, shadowOf(bubble).nextStartedActivity.component!!.className)
        prefs.bubbleDisclosure = true
        // Once consent is given the card keeps its heading over the controls, beside the trail's.
        assertEquals(2, shown(open(SettingsPage.Bubble)).count { it == "Bubble" })

        val privacy = open(SettingsPage.Privacy)
        assertTrue(shown(privacy).any { it.startsWith("Cloud dictation sends the audio") })
        assertTrue(Models.cloud.name in shown(privacy))

        val about = open(SettingsPage.About)
        assertTrue("Inmost 0.3.23" in shown(about))
        assertTrue(shown(about).any { it.startsWith("llama.cpp") })
        // A long press on the build line starts a transcription that answers later, so the page is
        // polled for up to 1 s (50 rounds of 20 ms).
        tap(about, "Build 546ff0781208-dirty", long = true)
        repeat(50) { if (shown(about).none { it.startsWith("No clip") }) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        assertTrue(shown(about).any { it.startsWith("No clip to transcribe") })

        CloudPlans.ask = { 503 to null } // the licence service refuses; nothing leaves the test
        val account = open(SettingsPage.Account)
        // A 503 from CloudPlans.ask leaves the account page showing the free week.
        assertTrue("Free week: 14 days left" in shown(account))
        tap(account, Accounts.of(account).label())
        assertEquals(AccountActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)
        tap(account, "Buy Inmost")
        assertEquals(PurchaseActivity::class.java.name, shadowOf(account).nextStartedActivity.component!!.className)

        val trouble = open(SettingsPage.Troubleshooting)
        listOf("GRANTS", "KEYBOARD", "ENGINE", "LAST TAKE", "Not allowed: nothing can be heard.",
            "No take has been timed yet.").forEach { assertTrue(it, it in shown(trouble)) }
        // show() rebuilds the page, so a newly granted microphone permission drops the not-allowed
        // line.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        trouble.show(SettingsPage.Troubleshooting)
        assertFalse("Not allowed: nothing can be heard." in shown(trouble))
    }
}
