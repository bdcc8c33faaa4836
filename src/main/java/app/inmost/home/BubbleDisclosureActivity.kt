/*
 * Shows the disclosure on one scrolling screen and turns the user's answer into stored prefs and a
 * bubble state. onCreate builds a column with the breadcrumb, the disclosure card and the two
 * buttons, and passes accept and decline as the button callbacks. The column sits in a ScrollView
 * that pads itself by the system bar and keyboard insets. Either choice first writes the answer,
 * then acts on it, then finishes the screen.
 */
package app.inmost.home

import android.os.Bundle
import android.widget.ScrollView
import androidx.activity.ComponentActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import app.inmost.ui.Palette
import app.inmost.ui.goHome
import app.inmost.ui.paintWindow
import app.inmost.ui.screenColumn
import app.inmost.ui.trail

/**
 * Asked before the bubble may turn on. Agreeing records the answer and turns the bubble on;
 * declining records the refusal and stops the bubble.
 */
class BubbleDisclosureActivity : ComponentActivity() {
    private val prefs by lazy { AppPrefs(SharedPrefsStore(applicationContext)) }
    /**
     * Read from prefs on each access, so every use sees the palette that is currently stored.
     */
    private val look: Palette get() = prefs.palette

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The window draws edge to edge, and the insets listener below supplies the padding that
        // keeps content clear of the bars and keyboard.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        paintWindow(this, look)
        val root = screenColumn(this)
        trail(root, look, "Home", BubbleDisclosure.TITLE) { goHome() }
        disclosureBody(root, look)
        disclosureChoices(root, look, ::accept, ::decline)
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

    /** Now the bubble turns on. */
    private fun accept() {
        // The answer must be stored before turnOnBubble runs, because it checks that answer.
        // Otherwise it would reopen this screen instead of starting the service.
        allowBubbleDisclosure()
        turnOnBubble()
        finish()
    }

    private fun decline() {
        // Besides storing the refusal, this stops the bubble service and calls
        // InmostAccessibilityService.refuse.
        refuseBubbleDisclosure()
        finish()
    }
}
