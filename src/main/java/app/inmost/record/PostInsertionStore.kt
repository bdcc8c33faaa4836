package app.inmost.record

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.io.File

/**
 * Measures what follows the insertion of a dictation: whether the person typed, and
 * whether they switched away, within a minute of it. The open interaction is kept in
 * preferences so it outlives the process; each closed one is added to running totals,
 * logged, and written to a file that can be read off the device.
 *
 * Closing happens on a main-thread timer, and also whenever a later capture, keystroke
 * or switch notices the minute has passed.
 */
class PostInsertionStore(private val context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val handler = Handler(Looper.getMainLooper())

    /**
     * One shared instance, so removeCallbacks can always cancel the pending close before a new one
     * is posted.
     */
    private val closeWhenDue = Runnable { closeIfDue(now()) }

    /** Records a capture that has been handed over. */
    fun begin(now: Long = now()) {
        // A new capture replaces any open interaction; the timer closes it once the minute is up.
        handler.removeCallbacks(closeWhenDue)
        // The open interaction starts with no typing and no switch, and any unclosed interaction
        // it overwrites is never added to the totals.
        prefs.edit()
            .putLong(KEY_START, now)
            .putInt(KEY_OPEN_TYPED, 0)
            .putBoolean(KEY_OPEN_SWITCHED, false)
            .apply()
        handler.postDelayed(closeWhenDue, 60_000L)
    }

    /**
     * What the keyboard delivered after the insertion. Typing counts while it is inside
     * the window; typing after that first closes the window and is not counted.
     */
    fun typed(characters: Int, now: Long = now()) {
        // Zero or negative counts return before closeIfDue, so they neither add typing nor close
        // an overdue window.
        if (characters <= 0) {
            return
        }
        // Closing first keeps late typing out of the old window; once it is closed nothing is
        // open, so these characters are dropped.
        closeIfDue(now)
        if (prefs.contains(KEY_START)) {
            prefs.edit().putInt(KEY_OPEN_TYPED, prefs.getInt(KEY_OPEN_TYPED, 0) + characters).apply()
        }
    }

    /** Marks the open interaction as switched away from. */
    fun switchAway(now: Long = now()) {
        closeIfDue(now)
        // A switch after the window has closed is not recorded.
        if (!prefs.contains(KEY_START)) {
            return
        }
        prefs.edit().putBoolean(KEY_OPEN_SWITCHED, true).apply()
    }

    /**
     * Closes the open interaction when its window has shut, and is safe to call long
     * after it did; otherwise the timer is set for the rest of the window.
     */
    fun closeIfDue(now: Long = now()) {
        // With nothing open, a pending timer would have nothing to close.
        if (!prefs.contains(KEY_START)) {
            handler.removeCallbacks(closeWhenDue)
            return
        }
        // A start later than now: the device rebooted mid-interaction. The measurement is dropped.
        val startedAt = prefs.getLong(KEY_START, now)
        if (startedAt > now) {
            clear()
            return
        }
        val elapsed = now - startedAt
        // Example: started at 10_000 and now 25_000 gives 15_000 elapsed, so the timer is set for
        // the remaining 45_000.
        if (elapsed < 60_000L) {
            handler.removeCallbacks(closeWhenDue)
            handler.postDelayed(closeWhenDue, 60_000L - elapsed)
            return
        }

        val window = PostInsertion.PostInsertionWindow(
            prefs.getInt(KEY_OPEN_TYPED, 0),
            prefs.getBoolean(KEY_OPEN_SWITCHED, false),
        )
        // Clearing before adding to the totals means a later call finds nothing open, so this
        // window is counted once.
        clear()
        handler.removeCallbacks(closeWhenDue)

        val totals = totals().plus(window)
        prefs.edit()
            .putInt(KEY_DICTATIONS, totals.dictations)
            .putInt(KEY_TYPED, totals.typed)
            .putInt(KEY_TYPED_WINDOWS, totals.typedWindows)
            .putInt(KEY_SWITCHED, totals.switchedAway)
            .apply()

        // The file is overwritten each time and holds only the latest totals line.
        val line = totals.line()
        Log.i(TAG, line)
        write(line)
    }

    /** The running totals, for the screen that shows them. */
    fun totals(): PostInsertion.Totals = PostInsertion.Totals(
        dictations = prefs.getInt(KEY_DICTATIONS, 0),
        typed = prefs.getInt(KEY_TYPED, 0),
        typedWindows = prefs.getInt(KEY_TYPED_WINDOWS, 0),
        switchedAway = prefs.getInt(KEY_SWITCHED, 0),
    )

    private fun clear() {
        prefs.edit().remove(KEY_START).remove(KEY_OPEN_TYPED).remove(KEY_OPEN_SWITCHED).apply()
    }

    private fun write(line: String) {
        try {
            // getExternalFilesDir returns null when shared storage is unavailable; internal
            // storage is used instead.
            val dir = context.getExternalFilesDir(null) ?: context.filesDir
            File(dir, FILE).writeText(line + "\n")
        } catch (exception: Exception) {
            Log.w(TAG, "could not write the summary: ${exception.message}")
        }
    }

    /** Monotonic; it restarts on reboot, which [closeIfDue] accounts for. */
    private fun now(): Long = SystemClock.elapsedRealtime()

    private companion object {
        const val TAG = "InmostMeasure"
        const val PREFS = "post-insertion"
        const val FILE = "post-insertion.txt"

        const val KEY_START = "open-start"
        const val KEY_OPEN_TYPED = "open-typed"
        const val KEY_OPEN_SWITCHED = "open-switched"

        const val KEY_DICTATIONS = "dictations"
        const val KEY_TYPED = "typed"
        const val KEY_TYPED_WINDOWS = "typed-windows"
        const val KEY_SWITCHED = "switched-away"
    }
}
