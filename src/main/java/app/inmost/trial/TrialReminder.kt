package app.inmost.trial

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.inmost.android.R
import app.inmost.billing.PurchaseActivity
import app.inmost.notify.InmostChannel
import app.inmost.settings.PrefStore
import app.inmost.settings.SharedPrefsStore

/**
 * The notification that says the trial is ending: three days and one day before the end, each
 * given once.
 */
object TrialReminder {
    /** Days before the end, earliest first. */
    val DAYS = intArrayOf(3, 1)

    const val KEY = "trial-reminded"
    const val ASKED = "trial-reminder-asked"
    private const val NOTIFICATION = 10
    private const val REQUEST = 20

    const val NUDGE_DAYS = 3

    fun title(days: Int): String {
        val left = FreeWeek.days(days)
        return "Free trial ends in $left. Then ${FreeWords.words(2000)} words a week."
    }

    /** The reminder day that falls on today's days-left and has not been given yet, or null. */
    fun due(state: TrialState, told: Set<Int>): Int? {
        val trial = state as? TrialState.Trial ?: return null
        // Matches only on the exact day. If no check runs while daysLeft is 3, that reminder is
        // never given later, and daysLeft 2 with nothing told gives null.
        return DAYS.firstOrNull { it == trial.daysLeft && it !in told }
    }

    /**
     * Days are stored joined by spaces, such as "3 1". Unreadable pieces are dropped, and a
     * missing key means none told.
     */
    fun told(store: PrefStore): Set<Int> =
        store.getString(KEY, null)?.split(' ')?.mapNotNull { it.toIntOrNull() }?.toSet()
            ?: emptySet()

    /**
     * Calls [ask] when a reminder is due but notifications are off, at most once per install.
     */
    fun askIfDue(
        activity: Activity,
        store: PrefStore = SharedPrefsStore(activity.applicationContext),
        state: TrialState = Trial.of(activity).state(),
        ask: () -> Unit,
    ): Boolean {
        due(state, told(store)) ?: return false
        // If notifications are already on there is nothing to ask.
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) return false
        // Once per install, not once per reminder.
        if (store.getString(ASKED, null) != null) return false
        // The flag is stored before ask() runs, so the prompt is not offered again even if ask()
        // throws.
        store.putString(ASKED, "1")
        ask()
        return true
    }

    /** Posts when a reminder is due, notifications are on and we have not given it yet. */
    fun post(
        context: Context,
        store: PrefStore = SharedPrefsStore(context.applicationContext),
        state: TrialState = Trial.of(context).state(),
    ): Int? {
        val day = due(state, told(store)) ?: return null
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return null

        InmostChannel.ensure(context)
        // The request code differs per day (REQUEST + 3 or REQUEST + 1), so each day's pending
        // intent is kept separate.
        val pending = PendingIntent.getActivity(
            context,
            REQUEST + day,
            PurchaseActivity.intent(context),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = NotificationCompat.Builder(context, "inmost-dictation")
            .setSmallIcon(R.drawable.ic_stat_inmost)
            .setContentTitle(title(day))
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        // The id also differs per day, so the one-day note does not replace a three-day note that
        // is still shown.
        NotificationManagerCompat.from(context).notify(NOTIFICATION + day, note)
        // Remember the day so it is not posted again.
        store.putString(KEY, (told(store) + day).joinToString(" "))
        return day
    }
}
