/*
 * Registers a single low-importance notification channel on first need and returns the
 * notification manager, so callers can post to that channel right away.
 */
package app.inmost.notify

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The app's notification channel, created on first use. */
object InmostChannel {
  const val ID = "inmost-dictation"
  const val NAME = "Inmost"

  fun ensure(context: Context): NotificationManager {
    val nm = context.getSystemService(NotificationManager::class.java)!!
    // Creation happens only when the channel is absent, so repeated calls stay cheap.
    if (nm.getNotificationChannel(ID) == null) {
      nm.createNotificationChannel(
        NotificationChannel(ID, NAME, NotificationManager.IMPORTANCE_LOW),
      )
    }
    return nm
  }
}
