package app.inmost.bubble

import android.Manifest
import android.app.Application
import android.media.AudioRecord
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import app.inmost.engines.EngineReady
import app.inmost.settings.AppPrefs
import app.inmost.settings.SharedPrefsStore
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow
import java.time.Duration
import java.util.Collections
import java.util.IdentityHashMap

/** The phone around the bubble under Robolectric: its microphone, its clock, a field in another app. */
object Phone {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val prefs get() = AppPrefs(SharedPrefsStore(app))

    /** How many microphones were opened since the last [speak]. */
    val opened: Int get() = played.size
    private val played = Collections.synchronizedMap(IdentityHashMap<AudioRecord, Int>())

    /** Consent, the microphone and drawing over other apps: what the bubble needs to run. */
    fun allow() {
        prefs.bubbleDisclosure = true
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowSettings.setCanDrawOverlays(true)
    }

    /**
     * Every microphone opened from now on hears the PCM of [wav], then silence, ten times faster
     * than real time; once stopped it hears nothing more.
     */
    fun speak(wav: ByteArray) {
        val pcm = wav.copyOfRange(44, wav.size)
        played.clear()
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    if (record.recordingState != AudioRecord.RECORDSTATE_RECORDING) return 0
                    Thread.sleep(size / 320L)
                    val at = played[record] ?: 0
                    val n = (pcm.size - at).coerceIn(0, size)
                    pcm.copyInto(data, offset, at, at + n)
                    data.fill(0, offset + n, offset + size)
                    played[record] = at + n
                    return size
                }
            }
        }
    }

    /** Lets [millis] of the phone's time pass, ten times faster than real time, like [speak]. */
    fun pass(millis: Long) = repeat((millis / 300).toInt()) {
        Thread.sleep(30)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    }

    /** Runs the main thread until [done], for up to ten seconds. */
    fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) pass(300)
        assertTrue("waited for $what", done())
    }

    /** An editable field of another app holding [text], that takes set text as a field does. */
    fun field(text: String = "", password: Boolean = false): AccessibilityNodeInfo =
        AccessibilityNodeInfo.obtain().apply {
            isEditable = true
            isPassword = password
            setText(text)
            setTextSelection(text.length, text.length)
            shadowOf(this).setOnPerformActionListener { action, args: Bundle? ->
                if (action == AccessibilityNodeInfo.ACTION_SET_TEXT) {
                    setText(args!!.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE))
                }
                true
            }
        }

    private val connected = mutableListOf<InmostAccessibilityService>()

    /** What lives on in the process between tests: the connected service, the field and keyboard seen. */
    fun reset() {
        connected.onEach { it.onUnbind(null) }.clear()
        ImeEdge.fromWindowList(0)
        EngineReady.answer = null
    }

    /** The accessibility service, connected by the system, with [node] focused in the app in front. */
    fun connect(node: AccessibilityNodeInfo?): InmostAccessibilityService {
        val service = Robolectric.buildService(InmostAccessibilityService::class.java).create().get()
        service.focusedField = { node }
        connected += service
        android.accessibilityservice.AccessibilityService::class.java
            .getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(service)
        return service
    }

    /** The bubble's overlay, when it is on screen. */
    fun overlay(): ViewGroup? =
        Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
            .views.lastOrNull() as ViewGroup?

    /** The text the overlay shows. */
    fun shown(): String = overlay()?.let(::texts).orEmpty()

    private fun texts(view: View): String = when {
        view.visibility != View.VISIBLE -> ""
        view is TextView -> view.text.toString() + "\n"
        view is ViewGroup -> (0 until view.childCount).joinToString("") { texts(view.getChildAt(it)) }
        else -> ""
    }

    /** The pill, laid out. */
    fun pill(): View = overlay()!!.getChildAt(0).apply {
        rootView.measure(0, 0)
        rootView.layout(0, 0, rootView.measuredWidth, rootView.measuredHeight)
    }

    /** A finger on the pill at [x],[y]: down, moved by [dx],[dy], up after [heldMillis]. */
    fun touch(x: Float, y: Float, heldMillis: Long = 50, dx: Float = 0f, dy: Float = 0f) {
        val pill = pill()
        val down = SystemClock.uptimeMillis()
        fun send(action: Int, at: Long, px: Float, py: Float) =
            pill.dispatchTouchEvent(MotionEvent.obtain(down, at, action, px, py, 0))
        send(MotionEvent.ACTION_DOWN, down, x, y)
        if (dx != 0f || dy != 0f) send(MotionEvent.ACTION_MOVE, down + heldMillis / 2, x + dx, y + dy)
        send(MotionEvent.ACTION_UP, down + heldMillis, x + dx, y + dy)
    }

    /** Taps the middle of the pill. */
    fun tap() = pill().let { touch(it.width / 2f, it.height / 2f) }

    /** Clicks the overlay's chip showing [label]. */
    fun chip(label: String) {
        fun find(view: View): View? = when {
            view is TextView && view.text == label && view.visibility == View.VISIBLE -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        assertTrue("a chip $label", find(overlay()!!)!!.performClick())
        shadowOf(Looper.getMainLooper()).idle()
    }
}
