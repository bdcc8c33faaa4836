package app.inmost.streak

import android.content.Context
import app.inmost.settings.PrefStore
import app.inmost.settings.SharedPrefsStore
import java.time.Instant
import java.time.ZoneId

/**
 * The word count per calendar day, kept in preferences.
 *
 * Days are taken in the phone's time zone at the moment the words land.
 */
class StreakLog(
    private val store: PrefStore,
    private val now: () -> Long = System::currentTimeMillis,
    private val zone: ZoneId = ZoneId.systemDefault(),
) {
  /** Count [words] against today. Zero or fewer is ignored. */
  fun add(words: Int) {
    if (words <= 0) return
    val today = today()
    val counts = counts().toMutableMap()
    counts[today] = (counts[today] ?: 0) + words
    // Drop days older than KEEP_DAYS.
    val kept = counts.filterKeys { it > today - KEEP_DAYS }
    store.putString(KEY, kept.entries.joinToString(" ") { "${it.key}:${it.value}" })
  }

  /** The count per day, as written by [add]; unreadable entries are skipped. */
  fun counts(): Map<Long, Int> =
      store
          .getString(KEY, null)
          .orEmpty()
          .split(' ')
          .mapNotNull { entry ->
            val parts = entry.split(':')
            val day = parts.getOrNull(0)?.toLongOrNull() ?: return@mapNotNull null
            val words = parts.getOrNull(1)?.toIntOrNull() ?: return@mapNotNull null
            day to words
          }
          .toMap()

  /** The word-strip line for today. */
  fun line(): String? = Streak.line(counts(), today())

  /** The calendar day [now] falls on, in days since the epoch as `LocalDate` counts them. */
  fun today(): Long =
      Instant.ofEpochMilli(now()).atZone(zone).toLocalDate().toEpochDay()

  companion object {
    const val KEY = "streak-days"

    /** Days of history kept. */
    private const val KEEP_DAYS = 400L

    fun of(context: Context): StreakLog = StreakLog(SharedPrefsStore(context.applicationContext))
  }
}
