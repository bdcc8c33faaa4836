/*
 * Registers a broadcast receiver only when the app is debuggable, and forwards each broadcast's
 * text extra and optional take id to the supplied deliver callback. The returned receiver is the
 * handle for unregistering; null means nothing was registered.
 */
package app.inmost.insertion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.util.Log
import app.inmost.dictation.AudioStats
import app.inmost.keyboard.InmostIme

/**
 * Lets an external process, such as an adb broadcast, hand text to the insert
 * path. The receiver is registered only on a debuggable build.
 */
internal object DebugInsert {
    private const val TAG = "InmostDebug"
    const val ACTION = "app.inmost.android.DEBUG_INSERT"
    const val EXTRA_TEXT = "text"

    // Optional take id; when absent the delivery counts as a new take.
    const val EXTRA_TAKE = "take"

    // Fixed audio readings standing in for a real recording.
    val HEARD: AudioStats = AudioStats(100, 100, 0.5f, -20f)

    fun register(service: InmostIme, deliver: (String, String?) -> Unit): BroadcastReceiver? {
        // Non-debuggable builds return null before any receiver is created.
        if (service.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE == 0) return null
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing text extra becomes an empty string, so deliver always gets non-null
                // text, while a missing take stays null.
                val text = intent.getStringExtra(EXTRA_TEXT).orEmpty()
                val take = intent.getStringExtra(EXTRA_TAKE)
                Log.i(TAG, "debug insert: \"$text\" take=${take ?: "new"}")
                deliver(text, take)
            }
        }
        // Exported, so broadcasts from outside the app, such as adb, can reach it.
        service.registerReceiver(receiver, IntentFilter(ACTION), Context.RECEIVER_EXPORTED)
        Log.i(TAG, "debug insert receiver listening on $ACTION")
        return receiver
    }
}
