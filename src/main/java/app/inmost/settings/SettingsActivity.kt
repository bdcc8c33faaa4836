/*
 * Shows the app's settings in a ScrollView whose content render() throws away and rebuilds on
 * every redraw. On the index page it draws a trail, a search field and one row per page, or one
 * row per search hit; on any other page it draws that page's cards. Navigation sets page and calls
 * render, and Back leads from a page to the index and from the index out of the activity. The lazy
 * services and the open seam methods feed the cards and can be overridden. Card state lives in
 * this activity's fields, so it outlasts each rebuild.
 */
package app.inmost.settings

import android.app.ActivityManager
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.inmost.accounts.Accounts
import app.inmost.billing.CloudPlans
import app.inmost.cloud.CloudSettings
import app.inmost.cloud.CloudVault
import app.inmost.cloud.KeystoreVault
import app.inmost.engines.DownloadOutcome
import app.inmost.engines.ModelDownload
import app.inmost.engines.ModelStore
import app.inmost.engines.ModelTable
import app.inmost.rewrite.LocalRewrite
import app.inmost.rewrite.RewriteModel
import app.inmost.trial.Trial
import app.inmost.ui.Palette
import app.inmost.ui.goHome
import app.inmost.ui.paintWindow
import app.inmost.ui.px
import app.inmost.ui.trail

/**
 * Settings, kept in [AppPrefs].
 *
 * The index lists the [SettingsPage]s; every other page is drawn from its
 * [SettingsCard]s, looked up with [SettingsCard.of].
 */
open class SettingsActivity : ComponentActivity() {

    /**
     * Each service is created on first access; onCreate reads prefs through look only after
     * super.onCreate, when applicationContext is ready.
     */
    internal val prefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }
    internal val cloud by lazy { CloudSettings(vault()) }
    internal val trial by lazy { Trial.of(this) }
    internal val store by lazy { ModelStore.of(this) }

    /** Seam: the vault behind [cloud]. */
    internal open fun vault(): CloudVault = KeystoreVault(applicationContext)

    /** The device's total RAM. */
    internal open fun totalRamBytes(): Long {
        // getMemoryInfo fills this object in place; totalMem is then the device's total RAM in
        // bytes.
        val info = ActivityManager.MemoryInfo()
        (getSystemService(ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(info)
        return info.totalMem
    }

    /** On-device facts for Troubleshooting. */
    internal open fun troubleshootingFacts(): TroubleshootingFacts = readTroubleshootingFacts(this)

    /**
     * Seams for the machine model. [phone] is the on-device rewrite,
     * [fetchRewrite] downloads one model, and [runInBackground] runs work off
     * the main thread.
     */
    internal open fun phone(): LocalRewrite = LocalRewrite.of(applicationContext)
    internal open fun fetchRewrite(
        model: RewriteModel,
        onProgress: (Float) -> Unit,
        canceled: () -> Boolean,
    ): DownloadOutcome =
        ModelDownload(store, canceled = canceled).download(model, onProgress)
    /**
     * Every call starts a new plain Thread, so work that touches views must post back to the main
     * thread itself.
     */
    internal open fun runInBackground(work: () -> Unit) { Thread { work() }.start() }

    /** Refreshes the cloud plans and reports whether Cloud can be offered. */
    internal open fun cloudSellable(done: (Boolean) -> Unit) {
        // done receives whatever CloudPlans.refresh reports; this method adds nothing to it.
        CloudPlans.refresh(done)
    }

    /** Per-row state for the machine-model card. */
    internal val rewriteLines = mutableMapOf<String, TextView>()
    /**
     * These fields hold the machine-model card's state on the activity, so render(), which
     * discards every view, does not reset them.
     */
    internal var rewriteWanted = false
    /** Bars drawn this session. */
    internal val downloads = mutableMapOf<String, Float>()
    /** One line of context for a row, read beside the bar it explains. */
    internal val downloadNotes = mutableMapOf<String, String>()
    internal var rewriteModel: String? = null
    internal var rewriteDownload: Float? = null
    /**
     * A plain counter, starting at zero for each activity instance.
     */
    internal var rewriteAttempt = 0
    internal var rewriteNote: String? = null
    internal lateinit var rewriteState: TextView
    internal var exportNote: String? = null
    /** The account label the page was last drawn for, so a change redraws it. */
    private var shownAccount = ""

    internal var cloudNote: String? = null
    internal val openRules = mutableSetOf<String>()
    /** The shared words page pasted into the Rules card. */
    internal var rulesPage = ""

    /**
     * Registering as a property initializer satisfies the rule that registration happen before the
     * activity is started; the callback redraws whether or not the permission was granted.
     */
    internal val askMic = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { render() }

    /** The palette every card draws with. */
    internal val look: Palette get() = prefs.palette
    /**
     * Set in onCreate; onResume checks isInitialized before rendering through it.
     */
    internal lateinit var scroll: ScrollView

    internal fun dp(value: Int): Int = px(this, value)

    /** Which screen is showing. Starts on the index. */
    internal var page: SettingsPage = SettingsPage.Index
    /** The text in the Settings search field, kept while the index redraws. */
    internal var searchQuery = ""
    internal var searchFieldView: EditText? = null
    /** Where the index's result rows start, so the field is never torn down with them. */
    private var indexRowsFrom = 0
    /**
     * Holds the unsubscribe function returned by prefs.observe; onDestroy calls it so the observer
     * stops redrawing a dead activity.
     */
    private lateinit var stopWatchingPrefs: () -> Unit

    internal var customCount = false
    internal var customDays = false

    /** The manage-model screen's sort, in memory only. */
    internal var modelOrder = ModelTable.Order.ACCURACY
    internal val modelStatus = mutableMapOf<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw edge to edge; the insets listener pads the page clear of the
        // system bars and the keyboard.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        paintWindow(this, look)
        scroll = ScrollView(this)
        scroll.clipToPadding = true
        scroll.setBackgroundColor(look.ink)
        // Pads the page by the larger of the system-bar and keyboard insets on each side, and
        // returns the insets unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            insets
        }
        setContentView(scroll)
        // Only a palette change redraws the page.
        stopWatchingPrefs = prefs.observe { key -> if (key == "palette") render() }
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // On the index, the callback disables itself before re-dispatching; otherwise
                // onBackPressed would reach this same callback again instead of the default
                // handling that leaves the activity.
                if (page == SettingsPage.Index) {
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                } else {
                    show(SettingsPage.Index)
                }
            }
        })
        // Start on the page the caller asked for, if it names one.
        intent?.getStringExtra(EXTRA_PAGE)
            ?.let { name -> SettingsPage.entries.find { it.name == name } }
            ?.let { start -> page = start }
        // If the extra is missing or names no SettingsPage entry, page stays on Index.
        render()
    }

    /** Open one page and redraw. */
    internal fun show(next: SettingsPage) {
        page = next
        render()
    }

    /** Filter the index rows by [query]. */
    internal fun search(query: String) {
        // Only the index rows are refilled; on any other page indexColumn is null and only
        // searchQuery changes.
        searchQuery = query
        // The field stays where the user is typing; only the rows beneath it
        // are rebuilt.
        indexColumn?.let { fillIndex(it, indexRowsFrom) }
    }

    private fun fillIndex(column: LinearLayout, from: Int) {
        // Children are removed from the end until from remain, so the trail and search field drawn
        // before the rows are kept; with three such views, from is 3 and only children 3 onward
        // go.
        while (column.childCount > from) column.removeViewAt(column.childCount - 1)
        if (searchQuery.isBlank()) {
            for (row in INDEX_ROWS) {
                door(column, row.title, groupSummary(row)) { show(row) }
            }
        } else {
            // An empty hit list draws a single two-line note and returns, so no rows appear.
            val hits = SettingsSearch.hits(searchQuery)
            if (hits.isEmpty()) {
                column.addView(note("Nothing in Settings matches that.", lines = 2))
                return
            }
            for (hit in hits) {
                door(column, hit.title, hit.page.title) { openFromSearch(hit) }
            }
        }
    }

    /** A search hit clears the query and opens its page. */
    internal fun openFromSearch(hit: SettingsHit) {
        // Clearing the query first means the next index draw lists pages again rather than stale
        // hits.
        searchQuery = ""
        show(hit.page)
    }

    override fun onResume() {
        super.onResume()
        // Redraw on the bubble page, or when the account changed while away.
        if (!::scroll.isInitialized ||
            page != SettingsPage.Bubble && Accounts.of(this).label() == shownAccount
        ) {
            return
        }
        render()
    }

    override fun onDestroy() {
        // Unsubscribing before super.onDestroy means no palette change can call render during
        // teardown.
        stopWatchingPrefs()
        super.onDestroy()
    }

    internal fun render() {
        // The palette is read once so every card in this draw uses the same colors, even if prefs
        // change mid-draw.
        val palette = look
        scroll.setBackgroundColor(palette.ink)
        paintWindow(this, palette)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(dp(20), dp(24), dp(20), dp(28))
        if (page == SettingsPage.Index) {
            trail(this, layout, palette, "Home", page.title) { goHome(this) }
            searchBar(layout)
            // The index column is remembered so search() can refill its rows without rebuilding
            // the search field the user is typing in.
            indexColumn = layout
            // Taken after the trail and search bar are added, so it counts exactly the views
            // fillIndex must keep.
            indexRowsFrom = layout.childCount
            fillIndex(layout, indexRowsFrom)
        } else {
            // Clearing this makes search() a no-op for rows while a page other than the index is
            // showing.
            indexColumn = null
            trail(this, layout, palette, SettingsPage.Index.title, page.title) {
                show(SettingsPage.Index)
            }
            for (card in SettingsCard.of(page)) {
                card.on(this, layout)
            }
        }
        // A ScrollView takes only one direct child, so the old layout is removed before the new
        // one is added.
        scroll.removeAllViews()
        scroll.addView(layout)
        // Recorded after each draw so onResume can tell whether the account changed while the
        // activity was away.
        shownAccount = Accounts.of(this).label()
    }

    companion object {
        /**
         * Carries a SettingsPage name; onCreate matches it against the entries and ignores unknown
         * names.
         */
        const val EXTRA_PAGE = "app.inmost.page"

        /** Open the given settings page directly. */
        fun intent(context: Context, page: SettingsPage): android.content.Intent =
            android.content.Intent(context, SettingsActivity::class.java)
                .putExtra(EXTRA_PAGE, page.name)
    }

    /** The index column while the index is showing, else null. */
    private var indexColumn: LinearLayout? = null
}
