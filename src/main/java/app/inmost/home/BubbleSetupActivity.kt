/*
 * Lists the steps the bubble still needs and keeps them current each time the screen comes back to
 * the front. onCreate builds a fixed frame around an empty steps column. onResume recreates the
 * activity if the palette changed; otherwise it calls refresh. refresh sends the user to the
 * disclosure screen if it is not agreed to, and otherwise draws the steps through BubbleControls
 * and asks BubbleService.ensure to start. The microphone permission launcher also calls refresh
 * once its prompt is answered.
 */
package app.inmost.home

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.inmost.bubble.BubbleControls
import app.inmost.bubble.BubbleService
import app.inmost.insertion.DebugFieldActivity
import app.inmost.settings.AppPrefs
import app.inmost.settings.SettingsActivity
import app.inmost.settings.SharedPrefsStore
import app.inmost.ui.Palette
import app.inmost.ui.goHome
import app.inmost.ui.paintWindow
import app.inmost.ui.quietButton
import app.inmost.ui.screenColumn
import app.inmost.ui.trail

/**
 * Shows the steps the bubble needs and starts it once they are done. Sends the user to the
 * disclosure first if it has not been agreed to.
 */
class BubbleSetupActivity : ComponentActivity() {

    private val prefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }
    private val look: Palette get() = prefs.palette

    /**
     * Only this column is refilled by draw; the rest of the layout is built once in onCreate.
     */
    private lateinit var steps: LinearLayout

    /** Redraws the steps once the microphone prompt has been answered. */
    private val askMic: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { refresh() }

    private var shownPalette = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is read only once, so the Settings, test field and keyboard buttons appear only if
        // the disclosure was agreed to when the activity was created. refresh checks the answer
        // again on every resume.
        val answered = hasAnsweredDisclosure()
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Remembers the palette id this frame was painted with, so onResume can tell whether it
        // has changed since.
        shownPalette = look.id
        paintWindow(this, look)
        val root = screenColumn(this)
        trail(root, look, "Home", "Inmost bubble") { goHome() }
        steps = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(steps)
        if (answered) {
            root.addView(
                quietButton("Settings", look) { startActivity(Intent(this, SettingsActivity::class.java)) },
            )
            root.addView(
                quietButton("Open a test field", look) { startActivity(Intent(this, DebugFieldActivity::class.java)) },
            )
            root.addView(
                quietButton("Keyboard setup", look) { startActivity(Intent(this, HomeActivity::class.java)) },
            )
        }
        setContentView(ScrollView(this).also { scroll ->
            scroll.clipToPadding = true
            scroll.setBackgroundColor(look.ink)
            scroll.addView(root)
            ViewCompat.setOnApplyWindowInsetsListener(scroll) { view, insets ->
                val bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime(),
                )
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
                insets
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Rebuild the screen if the palette changed while away.
        if (repaintForPalette()) return
        refresh()
    }

    /**
     * Returns true after calling recreate, so onResume skips refresh. The new instance repaints
     * with the new palette and refreshes in its own onResume.
     */
    private fun repaintForPalette(): Boolean {
        if (shownPalette == look.id) return false
        recreate()
        return true
    }

    private fun refresh() {
        // Checked on every resume and every permission answer, since the stored answer can change
        // while this screen is away. Finishing stops this screen from showing steps for a bubble
        // that has not been agreed to.
        if (!hasAnsweredDisclosure()) {
            startActivity(Intent(this, BubbleDisclosureActivity::class.java))
            finish()
            return
        }
        // Draws the current state at once, before ensure may start the service.
        draw()
        if (BubbleService.ensure(this)) {
            // The service is starting; draw again shortly so the steps reflect it.
            steps.postDelayed({ draw() }, BubbleControls.SETTLE_MS)
        }
    }

    private fun draw() {
        // The lambda is the microphone step's action. Its result callback runs refresh, which
        // redraws the steps with the new permission state.
        BubbleControls.draw(this, steps, look) {
            askMic.launch(Manifest.permission.RECORD_AUDIO)
        }
    }
}
