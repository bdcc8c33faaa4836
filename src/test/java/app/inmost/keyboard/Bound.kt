package app.inmost.keyboard

import android.content.Context
import android.graphics.PixelFormat
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import app.inmost.engines.ModelStore
import app.inmost.rewrite.RewriteModelCatalog
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.RandomAccessFile

/** Binds this keyboard to [field] the way the system does: the input starts, then the keyboard's view shows. */
internal fun InmostIme.bindTo(field: EditText, info: EditorInfo = EditorInfo()): View {
    (onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
    val board = onCreateInputView()
    onStartInputView(info, false)
    return board
}

/** Lays the keyboard out at a phone's width, so its keys have places to be touched at. */
internal fun View.layOut() {
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.AT_MOST))
    layout(0, 0, 1080, measuredHeight)
}

/** The key showing [label], or of the kind so named. */
internal fun InmostIme.key(label: String): TextView = keyArea!!.let { a -> (0 until a.childCount).map { a.getChildAt(it) as TextView } }
    .first { (it.tag as Key).label == label || (it.tag as Key).kind.name == label }

/**
 * The rewrite ready to run: the host's part (an installed app's native libraries sit in its
 * nativeLibraryDir) and the user's download (the chosen model's weights, verified).
 */
internal fun Context.rewriteReady() {
    applicationInfo.nativeLibraryDir = System.getProperty("java.library.path")
    val model = RewriteModelCatalog.chosen
    val dir = File(ModelStore.of(this).root, model.id).apply { mkdirs() }
    RandomAccessFile(File(dir, model.file.name), "rw").use { it.setLength(model.file.bytes) }
    File(dir, ModelStore.VERIFIED).writeText(model.id)
}

/** Puts the keyboard in a window of a phone's width, where a finger finds only what is on top. */
internal fun View.inWindow(): View = apply {
    context.applicationContext.getSystemService(WindowManager::class.java)!!.addView(this, WindowManager.LayoutParams(
        1080, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE))
    shadowOf(Looper.getMainLooper()).idle()
}

/** A finger's tap at the middle of this view's place, given to the window's root as a phone does. */
internal fun View.tap() {
    rootView.layOut()
    val at = IntArray(2).also(::getLocationInWindow)
    val t = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
        rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at[0] + width / 2f, at[1] + height / 2f, 0))
    shadowOf(Looper.getMainLooper()).idle()
}
