package app.inmost.home

import android.content.res.ColorStateList
import android.os.Bundle
import android.text.TextUtils
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.inmost.android.R
import app.inmost.bubble.InmostAccessibilityService
import app.inmost.record.Dictation
import app.inmost.record.DictationHistory
import app.inmost.record.History
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.ui.Palette
import app.inmost.ui.actionButton
import app.inmost.ui.addRow
import app.inmost.ui.card
import app.inmost.ui.paintWindow
import app.inmost.ui.px
import app.inmost.ui.quietButton
import app.inmost.ui.row
import app.inmost.ui.screenColumn
import app.inmost.ui.textLine
import app.inmost.ui.trail

/**
 * The full list of kept dictations.
 *
 * A tap on a row copies its text, the bin deletes that one entry, and
 * clearing everything takes two taps: one to ask, one to confirm.
 */
class HistoryActivity : ComponentActivity() {
    /**
     * Lazy, so applicationContext is read only after the activity is attached.
     */
    private val prefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }
    private val history by lazy { History(SharedPrefsStore(applicationContext)) }

    private val look: Palette
        get() = prefs.palette

    private lateinit var list: LinearLayout
    private lateinit var footer: LinearLayout

    /** Armed after the first tap of a clear. */
    private var askingToClear = false

    /** Debounces a second delete tap that fires before redraw retires the row. */
    private var deletedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With the decor no longer fitting system windows, the insets listener below is what keeps
        // content out from under the bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        paintWindow(look)
        // This reads the palette once, so every row and later redraw uses the same colours even if
        // prefs change while the screen is open.
        val look = look

        val root = screenColumn()
        trail(root, look, "Home", "History") { finish() }

        val card = card(root, null, look)

        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(list)
        footer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        card.addView(footer)

        // Pads the scroll clear of the system bars and the keyboard.
        val scroll = ScrollView(this).apply { clipToPadding = true; addView(root) }
        // The IME is included, so the bottom padding grows while the keyboard is up and the footer
        // buttons can still scroll into view.
        ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
            val bars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()
            )
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
            // The insets are returned unconsumed, so child views can still read them.
            insets
        }
        setContentView(scroll)

        draw(look)
    }

    private fun draw(look: Palette) {
        val entries = history.entries
        // With nothing left to clear, the pending question is dropped.
        if (entries.isEmpty()) askingToClear = false

        // Both containers are emptied before rebuilding, so repeated draws never stack duplicate
        // rows.
        list.removeAllViews()
        if (entries.isEmpty()) {
            list.addView(textLine("Nothing yet.", 14f, look.muted,
                bottom = px(8)))
        } else {
            for (entry in entries) addRow(list, takeRow(entry, look))
        }

        drawFooter(entries.size, look)
    }

    /**
     * One entry: its text clipped to two lines, over its time and a delete
     * button. Tapping the row copies the text.
     */
    private fun takeRow(entry: Dictation, look: Palette): LinearLayout {
        val stamp = textLine(
            DictationHistory.relativeTime(System.currentTimeMillis(), entry.at),
            13f, look.muted,
        )

        val delete = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            // A weight of 1 with zero width lets the stamp take the leftover space, which pushes
            // the 48 dp delete button to the end.
            addView(stamp, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(ImageButton(this@HistoryActivity).apply {
                setImageResource(R.drawable.ic_delete)
                imageTintList = ColorStateList.valueOf(look.muted)
                background = null
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "Delete this dictation"
                setPadding(px(8), px(6), 0, px(6))
                setOnClickListener {
                    val now = System.currentTimeMillis()
                    // deletedAt starts at 0, so the first tap always passes. With taps at 1000 and
                    // 1300 ms, the second is dropped because 300 < 400.
                    if (now - deletedAt < DELETE_GUARD_MS) return@setOnClickListener
                    deletedAt = now
                    // Removes the entry this row captured, not one looked up by position.
                    history.forget(entry)
                    draw(look)
                }
            }, LinearLayout.LayoutParams(this@HistoryActivity.px(48), this@HistoryActivity.px(48)))
        }

        val row = row(look).apply { isClickable = true; isFocusable = true }
        row.addView(textLine(entry.text, 15f, look.text).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
        })
        row.addView(delete)
        // Tapping a row copies its text and briefly says so.
        row.setOnClickListener {
            InmostAccessibilityService.copyToClipboard(this, entry.text)
            stamp.text = "Copied"
            // The redraw rebuilds every row, which restores the stamp and refreshes every relative
            // time.
            stamp.postDelayed({ draw(look) }, COPIED_MS)
        }
        return row
    }

    private fun drawFooter(total: Int, look: Palette) {
        footer.removeAllViews()
        // With no entries there is nothing to clear, so the footer stays empty.
        if (total == 0) return

        if (askingToClear) {
            footer.addView(textLine(HomeRules.clearAsk(total), 14f, look.text,
                top = px(8)))
            footer.addView(actionButton(HomeRules.clearKeep(total), look, true) {
                askingToClear = false
                draw(look)
            })
            footer.addView(quietButton(HomeRules.clearDelete(total), look) {
                // After clearing, draw finds no entries and drops askingToClear, so the prompt
                // does not return.
                history.clear()
                draw(look)
            })
        } else {
            footer.addView(quietButton("Clear all", look) {
                askingToClear = true
                draw(look)
            })
        }
    }

    private companion object {
        /** How long a copied row says so before it redraws. */
        const val COPIED_MS = 1_200L

        /** A second delete tap within this many milliseconds is ignored. */
        const val DELETE_GUARD_MS = 400L
    }
}
