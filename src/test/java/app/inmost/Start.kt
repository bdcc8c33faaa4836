package app.inmost

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.text.InputType
import android.widget.EditText
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.inmost.bubble.BubbleService
import app.inmost.bubble.InmostAccessibilityService
import app.inmost.keyboard.InmostIme
import app.inmost.keyboard.bindTo
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The README's start: the host's part of starting Inmost, as Android does it. Robolectric has
 * already created the application named in the manifest; this opens the launcher activity that the
 * manifest names, binds the keyboard to a text field and shows it, and starts the bubble and
 * accessibility services (each checks its own consent, as on a phone). Each screen is saved under
 * target/start/ and its text printed. Run only on its own (surefire leaves it out of the test run).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        // The outside servers the app calls answer from the stand-in (stubs/server).
        standin.StandIn.start()
        val app = RuntimeEnvironment.getApplication()
        println("application: ${app.javaClass.name}")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("the manifest names no launcher activity")
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(launch.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            .setup().get()
        show(type.simpleName, activity.window.decorView)

        val field = EditText(activity).apply { inputType = InputType.TYPE_CLASS_TEXT }
        val keyboard = Robolectric.buildService(InmostIme::class.java).create().get().bindTo(field)
        show("InmostIme", keyboard, keyboard.measuredHeight.takeIf { it > 0 } ?: 900)

        Robolectric.buildService(BubbleService::class.java).create().startCommand(0, 1)
        println("== BubbleService: ${if (BubbleService.running) "showing the bubble" else "not showing the bubble"}")
        val accessibility = Robolectric.buildService(InmostAccessibilityService::class.java).create().get()
        ReflectionHelpers.callInstanceMethod<Unit>(accessibility, "onServiceConnected")
        println("== InmostAccessibilityService: ${if (InmostAccessibilityService.connected()) "connected" else "not connected"}")
        Shadows.shadowOf(Looper.getMainLooper()).idle()
    }

    private fun show(name: String, root: View, tall: Int = 2400) {
        val width = 1080
        root.measure(
            View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(tall, View.MeasureSpec.AT_MOST)
        )
        val height = root.measuredHeight.coerceAtLeast(1)
        root.layout(0, 0, width, height)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start/$name.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== $name (${file.path})")
        printText(root)
    }

    private fun printText(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printText(view.getChildAt(i))
    }
}
