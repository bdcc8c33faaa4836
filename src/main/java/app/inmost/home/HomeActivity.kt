package app.inmost.home

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.database.ContentObserver
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat.Type

import app.inmost.android.BuildConfig
import app.inmost.android.R
import app.inmost.bubble.BubbleReadiness
import app.inmost.bubble.BubbleService
import app.inmost.dictation.DictationInFlight
import app.inmost.engines.ModelDownload
import app.inmost.engines.ModelStore
import app.inmost.engines.Models
import app.inmost.feedback.FeedbackSend
import app.inmost.feedback.reportDoor
import app.inmost.keyboard.Keyboards
import app.inmost.record.DictationNotice
import app.inmost.record.History
import app.inmost.settings.AppPrefs
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SharedPrefsStore
import app.inmost.streak.StreakLog
import app.inmost.trial.TrialReminder
import app.inmost.ui.Palette
import app.inmost.ui.paintWindow
import app.inmost.ui.screenColumn
import app.inmost.ui.textLine
import app.inmost.ui.px
import app.inmost.update.ApkCache
import app.inmost.update.ApkDownload
import app.inmost.update.ApkOutcome
import app.inmost.update.PublishedBuild
import app.inmost.update.UpdateCheck
import app.inmost.update.UpdateInstall
import app.inmost.update.UpdateRoute
import app.inmost.update.UpdateRow
import app.inmost.update.UpdateStore

import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * The home screen: title bar, status and streak lines, the setup block, and
 * below it the update row, statistics and the pinned last-take block.
 * Redraws when focus returns and whenever a watched system setting changes.
 */
class HomeActivity : ComponentActivity() {
    private val prefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }
    private val history by lazy { History(SharedPrefsStore(applicationContext)) }
    private val updates by lazy { UpdateStore.of(applicationContext) }
    /**
     * Id of the palette the window was last painted with; onResume compares it with the stored
     * palette to decide between recreate and refresh.
     */
    private var shownPalette = ""

    private lateinit var status: TextView
    private lateinit var streak: TextView
    private lateinit var setup: SetupBlock
    private lateinit var update: UpdateRow
    private lateinit var statistics: StatisticsBlock
    private lateinit var lastTake: LastTakeBlock
    private lateinit var later: LinearLayout
    private var downloading = false
    private val models by lazy { ModelStore.of(applicationContext) }
    private val firstRun by lazy {
        FirstRunDownload(
            { prefs.model = it },
            { model, onProgress, cancel -> ModelDownload(models, canceled = cancel).download(model, onProgress) },
        )
    }

    /**
     * Either answer redraws, so the microphone step shows the grant or the denial at once.
     */
    private val askMic = registerForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }

    private val look: Palette get() = prefs.palette

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        WindowCompat.setDecorFitsSystemWindows(window, false)
        paintWindow(this, look)
        shownPalette = look.id
        val switch = intent?.getBooleanExtra(EXTRA_SWITCH_KEYBOARD, false) == true
        setContentView(page())
        refresh()
        checkForUpdate()
        // Must follow setContentView(page()), since page() is what assigns setup.
        if (switch) setup.showPicker()
        // When a trial reminder is due, ask for permission to post notifications.
        TrialReminder.askIfDue(this) {
            askNotices.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Post any due trial reminder and send queued feedback.
        Thread {
            TrialReminder.post(applicationContext)
            FeedbackSend.of(applicationContext).flush()
        }.start()
        // Removes downloaded update files from the cache each time the screen is created.
        ApkCache.sweep(this)
        // Clear files left by unfinished model downloads, off the UI thread.
        Thread {
            models.sweepParts().takeIf { it > 0 }
                ?.let { Log.i("InmostHome", "swept $it unfinished download files") }
        }.start()
    }

    /**
     * Whatever the answer, posting is tried again, so a denial still runs the same reminder path.
     */
    private val askNotices = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        Thread { TrialReminder.post(applicationContext) }.start()
    }

    override fun onResume() {
        super.onResume()
        // A palette change made elsewhere needs a full repaint.
        if (shownPalette != look.id) recreate() else refresh()
    }

    // While visible, redraw whenever a setting behind the setup steps changes.
    override fun onStart() {
        super.onStart()
        // One observer serves every key; the single unregister in onStop removes all of them, so
        // it listens only while the screen is visible.
        watched.forEach { key ->
            contentResolver.registerContentObserver(Settings.Secure.getUriFor(key), false, grants)
        }
    }

    override fun onStop() {
        super.onStop()
        contentResolver.unregisterContentObserver(grants)
    }

    /**
     * Bound to the main looper so onChange, and with it refresh, runs on the UI thread that owns
     * the views.
     */
    private val grants = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) = refresh()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // On a palette mismatch onResume recreates the activity, so refreshing here would only
        // draw with the old colours.
        if (hasFocus && shownPalette == look.id) refresh()
    }

    private fun page(): View {
        val box = screenColumn()
        box.addView(titleBar(look))
        status = textLine("", 15f, look.muted, bottom = px(16))
        box.addView(status)
        streak = textLine("", 15f, look.muted, bottom = px(16))
        box.addView(streak)
        setup = SetupBlock(this, { askMic.launch(Manifest.permission.RECORD_AUDIO) }, ::refresh) { downloadFirstRun() }
        setup.addTo(box, look)
        // One wrapper for everything below the setup block, so a single
        // visibility switch hides it while a setup step is still open.
        later = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        box.addView(later)
        update = UpdateRow(this, look, ::install)
        update.addTo(later)
        statistics = StatisticsBlock(this, history, ::refresh).also { it.addTo(later, look) }
        reportDoor(later, look)
        // The scrolling page takes the leftover height, keeping the
        // last-take block pinned below it.
        val scroll = ScrollView(this).apply {
            clipToPadding = true
            addView(box)
        }
        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 gives the scroll view whatever height the last-take block
            // leaves.
            addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
        lastTake = LastTakeBlock(this, history).also { it.addTo(wrap, look) }
        // Pad for the system bars and the keyboard.
        ViewCompat.setOnApplyWindowInsetsListener(wrap) { view, insets ->
            val bars = insets.getInsets(Type.systemBars() or Type.ime())
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are passed on unconsumed.
            insets
        }
        return wrap
    }

    private fun titleBar(palette: Palette): View = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL
        addView(textLine("Inmost", 28f, palette.text), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        addView(ImageButton(this@HomeActivity).apply {
            setImageResource(R.drawable.ic_history)
            imageTintList = ColorStateList.valueOf(palette.muted)
            background = null
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "History"
            setOnClickListener { startActivity(Intent(this@HomeActivity, HistoryActivity::class.java)) }
        }, LinearLayout.LayoutParams(px(48), px(48)))
        addView(ImageButton(this@HomeActivity).apply {
            setImageResource(R.drawable.ic_settings)
            imageTintList = ColorStateList.valueOf(palette.muted)
            background = null
            scaleType = ImageView.ScaleType.FIT_CENTER
            contentDescription = "Settings"
            setOnClickListener { startActivity(Intent(this@HomeActivity, SettingsActivity::class.java)) }
        }, LinearLayout.LayoutParams(px(48), px(48)))
    }

    /** Re-reads the setup state and redraws status, streak, setup block,
     *  update row, statistics and the last take. */
    fun refresh() {
        val busy = DictationInFlight.any()
        val steps = readSteps()
        // The lower section stays hidden while a setup step is still open.
        val settingUp = HomeRules.startStep(steps) != null
        later.visibility = if (settingUp) View.GONE else View.VISIBLE
        val line = HomeRules.statusLine(
            busy,
            DictationNotice.sentence,
            steps.keyboardEnabled,
            steps.keyboardInUse,
            starting = settingUp,
        )
        status.text = line.orEmpty()
        // A null line hides the row instead of leaving an empty gap.
        status.visibility = if (line == null) View.GONE else View.VISIBLE
        val daily = StreakLog.of(this).line()
        streak.text = daily.orEmpty()
        streak.visibility = if (daily == null) View.GONE else View.VISIBLE
        // Cyan marks a dictation still in flight.
        status.setTextColor(if (busy) look.cyan else look.muted)
        setup.render(look, steps, BubbleService.running, firstRunCard())
        val published = updates.read()?.build
        update.show(published, BuildConfig.VERSION_CODE, downloading)
        // Weeks start on the locale's own first day.
        statistics.render(
            look,
            now = System.currentTimeMillis(),
            zone = ZoneId.systemDefault(),
            firstDay = WeekFields.of(Locale.getDefault()).firstDayOfWeek,
        )
        lastTake.render(look)
    }

    private fun readSteps(): SetupSteps {
        val picked = Keyboards.current(this)
        val ours = packageName
        return SetupSteps(Keyboards.enabled(this, ours), Keyboards.ours(picked, ours), BubbleReadiness.of(this))
    }

    private fun firstRunCard(): FirstRunCard? = FirstRunModel.card(
        Models.deviceOf(prefs, models).id,
        firstRun.fraction,
        firstRun.note,
    )

    fun downloadFirstRun() {
        // Prevents a second download thread while one is running.
        if (firstRun.running) return
        Thread {
            // stopped reports the screen going away, letting the download see that it is no
            // longer wanted.
            firstRun.start(
                onProgress = { runOnUiThread { redraw() } },
                stopped = { isFinishing || isDestroyed },
            )
            // A last redraw after start returns shows the final state even if no tick arrived at
            // the end.
            runOnUiThread { redraw() }
        }.start()
    }

    private fun redraw() {
        // Ticks and results from background threads can arrive after the screen has closed; those
        // are dropped.
        if (!isFinishing && !isDestroyed) refresh()
    }

    /** Checks for a newer build off the UI thread and redraws when the
     *  published build changed. */
    private fun checkForUpdate() {
        Thread {
            // Read before the check, so the screen redraws only when the published build changed.
            val before = updates.read()?.build
            val checked = UpdateCheck.refreshIfDue(updates, packageName, System.currentTimeMillis()) {
                UpdateCheck.fetch(manifestUrl())
            }
            if (checked != before && !isFinishing && !isDestroyed) runOnUiThread { refresh() }
        }.start()
    }

    private fun manifestUrl(): String = BuildConfig.UPDATE_MANIFEST_URL.ifBlank { "https://updates.example/downloads/android.json" }

    fun install(build: PublishedBuild) {
        // The installer that put the app on the device decides between opening the store listing
        // and downloading the package directly.
        when (UpdateInstall.route(UpdateInstall.installer(this), selfUpdate = BuildConfig.SELF_UPDATE)) {
            UpdateRoute.PLAY -> openListing()
            UpdateRoute.DOWNLOAD -> download(build)
        }
    }

    private fun openListing() {
        val play = UpdateInstall.playListing(packageName)
        // Fall back to the web listing when no store app can open it.
        startActivity(if (play.resolveActivity(packageManager) != null) play else UpdateInstall.webListing(packageName))
    }

    private fun download(build: PublishedBuild) {
        // A second tap while a download is running is ignored; the flag is cleared on the UI
        // thread once the download returns.
        if (downloading) return
        downloading = true
        update.downloading()
        Thread {
            val outcome = ApkDownload.to(build, ApkCache.file(this))
            runOnUiThread {
                downloading = false
                // If the screen is gone, drop the downloaded file instead of installing.
                if (isFinishing || isDestroyed) {
                    ApkCache.sweep(this@HomeActivity)
                } else if (!(outcome is ApkOutcome.Ready && UpdateInstall.handToInstaller(this@HomeActivity, outcome.file))) {
                    update.failed()
                }
            }
        }.start()
    }

    companion object {
        /**
         * Intent extra key; when true, the keyboard picker opens right after the first draw.
         */
        const val EXTRA_SWITCH_KEYBOARD = "switchKeyboard"

        /** Secure settings whose changes can move a setup step: the default
         *  and enabled input methods, and the accessibility services. */
        private val watched = listOf(
            Settings.Secure.DEFAULT_INPUT_METHOD,
            Settings.Secure.ENABLED_INPUT_METHODS,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            Settings.Secure.ACCESSIBILITY_ENABLED,
        )
    }
}
