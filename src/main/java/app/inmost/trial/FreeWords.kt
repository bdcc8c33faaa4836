package app.inmost.trial

import android.content.Context
import app.inmost.settings.PrefStore
import app.inmost.settings.SharedPrefsStore
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * How much Free delivers each week, counted in words over UTC weeks
 * that begin on Monday.
 */
class FreeWords(
    private val store: PrefStore,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** Words left this week. */
    fun left(): Int = (PER_WEEK - spent()).coerceAtLeast(0)

    /** Words the current week has spent. */
    fun spent(): Int {
        // The record is "<epoch day of the week's Monday> <words spent>".
        val parts = store.getString(KEY, null)?.split(' ') ?: return 0
        // A record from an earlier week reads as 0, so the count starts again each Monday without
        // a write.
        if (parts.size != 2 || parts[0] != week().toEpochDay().toString()) return 0
        return parts[1].toIntOrNull() ?: 0
    }

    /**
     * The line the flow shows on Free once the week's words are
     * spent; null otherwise.
     */
    fun refusal(state: TrialState): String? {
        // The line is shown only once spent() reaches PER_WEEK.
        if (state != TrialState.Free || spent() < PER_WEEK) return null
        // Words return on the next Monday, UTC.
        val back = week().plusWeeks(1)
        return "${words(PER_WEEK)} words a week" +
            " \u00b7 back ${back.format(WEEKDAY)}, ${back.format(MONTH_DAY)}"
    }

    /** Spends the text's words toward the week, on Free only. */
    fun record(text: String, state: TrialState) {
        if (state != TrialState.Free) return
        val words = wordCount(text)
        if (words == 0) return
        // The total can pass PER_WEEK; left() clamps it at 0.
        store.putString(KEY, "${week().toEpochDay()} ${spent() + words}")
    }

    /** The Monday beginning the week the clock stands in. */
    private fun week(): LocalDate =
        Instant.ofEpochMilli(now()).atZone(ZoneOffset.UTC).toLocalDate()
            .let { it.minusDays(it.dayOfWeek.value - 1L) }

    companion object {
        const val KEY = "free-words"
        /** Words Free delivers per week. */
        const val PER_WEEK = 2_000
        /** Words left at which the flow starts showing the count. */
        const val LOW = PER_WEEK / 4

        /** The number grouped with commas, as in "2,000". */
        fun words(value: Int): String = "%,d".format(Locale.US, value)
        private val WEEKDAY = DateTimeFormatter.ofPattern("EEEE", Locale.US)
        private val MONTH_DAY = DateTimeFormatter.ofPattern("MMM d", Locale.US)
        /** Words are the non-empty runs between whitespace. */
        private val SPACES = Regex("\\s+")
        /**
         * Leading or trailing whitespace leaves empty pieces, which are not counted: " a  b "
         * gives 2 and "   " gives 0.
         */
        fun wordCount(text: String): Int =
            text.split(SPACES).count { it.isNotEmpty() }

        /**
         * The application context keeps no activity alive.
         */
        fun of(context: Context): FreeWords = FreeWords(SharedPrefsStore(context.applicationContext))
    }
}
