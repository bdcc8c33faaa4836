/*
 * Pure functions and fixed strings that decide what the home screen shows, so the views only
 * render the answers. Setup facts arrive as a SetupSteps. From them, startStep, setupExpanded and
 * the state functions derive the next step, whether the setup section is folded, and one-word
 * labels. Dictation counts come from a Tally whose days map is keyed by epoch day. The week and
 * statistics functions turn the current time in the given zone into an epoch day and read that
 * map. statusLine picks at most one line by a fixed priority.
 */
package app.inmost.home

import app.inmost.bubble.BubbleControls
import app.inmost.bubble.BubbleReadiness
import app.inmost.record.Tally
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.TextStyle
import java.util.Locale

// The rules behind the home screen's readout, held apart from the views.
object HomeRules {

    const val HOME = "Home"
    const val HISTORY = "History"
    const val SETUP_TITLE = "Set up"
    const val STATISTICS_TITLE = "Statistics"

    const val SWITCH_KEYBOARD = "Switch keyboard"
    const val CHOOSE_INMOST = "Choose Inmost"
    const val KEYBOARD = "Keyboard"
    const val MICROPHONE = "Microphone"
    const val ALLOW_MIC = "Allow the microphone"
    const val ALLOW_MIC_TITLE = "Allow Inmost to access your microphone"
    const val BUBBLE = "Bubble"
    const val BUBBLE_TITLE = "Dictate into any app"
    const val TURN_ON_KEYBOARD = "Turn on the keyboard"

    const val ACCESSIBILITY = "Accessibility"
    const val ACTIVATE_ACCESSIBILITY = "Activate accessibility"

    const val IN_USE = "In use"
    const val ON = "On"
    const val OFF = "Off"
    const val DECLINED = "Declined"

    const val LISTENING = "Listening now."
    const val NOT_KEYBOARD = "Inmost is not your keyboard."
    const val TAKES_EMPTY = "Nothing yet."
    const val COPY = "Copy"
    const val COPIED = "Copied"

    // What a section heading says to a screen reader: whether it is open, and what a tap
    // does to it. The noun is the section's own name.
    fun titleSaid(title: String, expanded: Boolean, what: String): String =
        if (expanded) "$title, open. Tap to hide the $what."
        else "$title, closed. Tap to show the $what."

    // The wording of the confirmation before clearing the history, singular for one entry.
    fun clearAsk(count: Int): String =
        if (count == 1) "Delete your only dictation? It cannot be undone."
        else "Delete all $count dictations? It cannot be undone."

    /**
     * Paired with clearAsk and using the same rule: any count other than one, zero included, takes
     * the plural wording.
     */
    fun clearKeep(count: Int): String = if (count == 1) "Keep it" else "Keep them"

    /**
     * Same singular rule as clearKeep, so the buttons always agree with the question above them.
     */
    fun clearDelete(count: Int): String = if (count == 1) "Delete it" else "Delete all"

    const val COPY_SAID = "Copy your last dictation"
    const val SETTINGS_SAID = "Settings"
    const val CLEAR_ALL = "Clear all"
    const val LAST_TAKE = "Your last dictation"
    const val TEST_HINT = "Test dictation here"

    // The one step still missing, in order: the microphone before the bubble. Null once
    // both are done.
    fun startStep(steps: SetupSteps): StartStep? = when {
        // The microphone is checked first, so with neither step done the answer is MICROPHONE.
        !steps.micAllowed -> StartStep.MICROPHONE
        // This line is reached only once the microphone is allowed. Here done reads the bubble's
        // own readiness.
        !steps.done -> StartStep.BUBBLE
        else -> null
    }

    // Setup stays open until it is done, unless the person has opened or closed it.
    fun setupExpanded(steps: SetupSteps, chosen: Boolean? = null): Boolean =
        chosen ?: !steps.done

    // The keyboard's state in one word. "Not chosen" gets its own answer: the keyboard can
    // be enabled and still not be the keyboard in use.
    fun keyboardState(steps: SetupSteps): String = when {
        // Off is checked before in use, so a disabled keyboard reads Off even if keyboardInUse
        // were true.
        !steps.keyboardEnabled -> OFF
        !steps.keyboardInUse -> "Not chosen"
        else -> IN_USE
    }

    // The microphone's state in one word.
    fun micState(allowed: Boolean): String = if (allowed) ON else OFF

    // The button that turns accessibility on, or none once it is granted.
    fun accessibilityControl(granted: Boolean): String? =
        if (granted) null else ACTIVATE_ACCESSIBILITY

    // The three answers for the bubble: on, declined, or off.
    fun bubbleState(running: Boolean, declined: Boolean): String = when {
        // Running is checked first, so a running bubble reads On even when declined is also set.
        running -> ON
        declined -> DECLINED
        else -> OFF
    }

    // Accessibility is a plain on or off.
    fun accessibilityState(steps: BubbleReadiness.State): String =
        if (steps.accessibility) ON else OFF

    /**
     * Delegates to BubbleControls so the wording matches the bubble's own controls.
     * StartStep.BUBBLE calls this with false.
     */
    fun bubbleControl(running: Boolean): String = BubbleControls.control(running)

    // One day's count in the week grid.
    data class Day(val label: String, val takes: Int)

    // Seven counts, oldest first, ending today.
    fun week(tally: Tally, now: Long, zone: ZoneId, locale: Locale = Locale.getDefault()): List<Day> {
        // Today's epoch day in the zone minus six. For example, today 20000 gives a start of
        // 19994, and the days run 19994 through 20000.
        val start = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toEpochDay() - WEEK_DAYS + 1
        // The index runs 0 to 6, so the oldest day comes first and today is last. A day missing
        // from the tally counts 0.
        return (0 until WEEK_DAYS).map { back ->
            val epochDay = start + back
            val day = LocalDate.ofEpochDay(epochDay).dayOfWeek
            // TextStyle.NARROW can spell two days the same way.
            Day(day.getDisplayName(TextStyle.NARROW, locale), tally.days[epochDay] ?: 0)
        }
    }

    // The numbers beneath the grid.
    data class Statistics(
        val takesThisWeek: Int,
        val takesAllTime: Int,
        val words: Int,
        val averageWords: Int,
        val averageSeconds: Double,
    ) {
        // Nothing has been dictated yet.
        val empty: Boolean get() = takesAllTime == 0

        // The average length with one decimal.
        val length: String get() = String.format(Locale.US, "%.1fs", averageSeconds)
    }

    /**
     * Sets both the length of the week grid and the modulus in weekStart.
     */
    private const val WEEK_DAYS = 7

    // This week runs from the person's own first day of the week up to today.
    fun statistics(tally: Tally, now: Long, zone: ZoneId, firstDay: DayOfWeek): Statistics {
        // Today's epoch day, the inclusive upper end of this week's range.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().toEpochDay()
        // takesThisWeek sums only the days from weekStart through today, both ends included. Both
        // averages fall back to zero when there are no takes, which avoids dividing by zero. The
        // word average adds half the count before dividing: 10 words over 4 takes gives (10 + 2) /
        // 4 = 3.
        return Statistics(
            takesThisWeek = tally.days.filterKeys { it in weekStart(now, zone, firstDay)..today }.values.sum(),
            takesAllTime = tally.takes,
            words = tally.words,
            // Rounded to the nearest whole word.
            averageWords = if (tally.takes == 0) 0 else (tally.words + tally.takes / 2) / tally.takes,
            averageSeconds = if (tally.takes == 0) 0.0 else tally.seconds.toDouble() / tally.takes,
        )
    }

    /**
     * Adding WEEK_DAYS before taking the remainder keeps it non-negative. With today a Wednesday
     * (3) and the week starting Monday (1), (3 - 1 + 7) % 7 = 2 days back. Starting Sunday (7), (3
     * - 7 + 7) % 7 = 3 days back. When today is the first day, nothing is subtracted.
     */
    private fun weekStart(now: Long, zone: ZoneId, firstDay: DayOfWeek): Long {
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Days back from today to the most recent first day of the week.
        return today.toEpochDay() - (today.dayOfWeek.value - firstDay.value + WEEK_DAYS) % WEEK_DAYS
    }

    // One line of state, or nothing. Not-in-use beats listening, and listening beats any
    // notice.
    fun statusLine(
        inFlight: Boolean,
        notice: String?,
        keyboardEnabled: Boolean = true,
        keyboardInUse: Boolean = true,
        starting: Boolean = false,
    ): String? = when {
        // Starting hides everything, including the not-your-keyboard warning.
        starting -> null
        // Fires only when the keyboard is enabled but not in use; a disabled keyboard falls
        // through to listening or the notice. Both flags default to true, so callers that omit
        // them never get this line.
        keyboardEnabled && !keyboardInUse -> NOT_KEYBOARD
        inFlight -> LISTENING
        else -> notice
    }
}
