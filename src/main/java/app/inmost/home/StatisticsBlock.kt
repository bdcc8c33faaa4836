/*
 * Builds and redraws a collapsible Home card of usage figures and a seven-column week chart from
 * the recording history. addTo must run before render, because render reads the lateinit body and
 * title that addTo creates. A title tap only flips expanded and calls onChanged, so the card
 * changes on the next render call. Each render clears the body and rebuilds every view from
 * HomeRules results, so expanded is the only state carried between calls.
 */
package app.inmost.home

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import app.inmost.record.History
import app.inmost.ui.FoldTitle
import app.inmost.ui.Palette
import app.inmost.ui.card
import app.inmost.ui.collapsibleTitle
import app.inmost.ui.px
import app.inmost.ui.roundedBox
import app.inmost.ui.textLine
import java.time.DayOfWeek
import java.time.ZoneId

/** The Home usage surface: figures only, expanded or folded, labelled on both states. */
class StatisticsBlock(
    private val activity: Activity,
    private val history: History,
    private val onChanged: () -> Unit,
) {
    /**
     * Shared by the title click handler and render, and starts open.
     */
    private var expanded = true
    private lateinit var body: LinearLayout
    private lateinit var title: FoldTitle

    fun addTo(column: LinearLayout, palette: Palette) {
        val box = activity.card(column, null, palette)
        title = activity.collapsibleTitle(box, "Statistics", palette) {
            expanded = !expanded
            onChanged()
        }
        // The body sits under the title inside the card, and render refills it on every call.
        body = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }.also(box::addView)
    }

    /** Redraw figures and bars from history; every number keeps a caption. */
    fun render(palette: Palette, now: Long, zone: ZoneId, firstDay: DayOfWeek) {
        val content = body
        // GONE removes the body from layout, so a folded card shrinks to its title; the rows below
        // are still rebuilt while it is hidden.
        content.visibility = if (expanded) View.VISIBLE else View.GONE
        title.state(HomeRules.titleSaid("Statistics", expanded, "figures"), expanded)
        // Without clearing first, repeated renders would stack duplicate rows.
        content.removeAllViews()
        val figures = HomeRules.statistics(history.tally, now, zone, firstDay)
        content.addView(LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            // Zero width with weight 1 splits the row evenly between the two headline figures.
            addView(figure(figures.takesThisWeek.toString(), "this week", 28f, 13f, palette), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(figure(figures.takesAllTime.toString(), "all time", 28f, 13f, palette), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        })
        LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            addView(figure(figures.words.toString(), "words", 17f, 12f, palette))
            addView(figure(figures.averageWords.toString(), "words per dictation", 17f, 12f, palette), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = activity.px(SMALL_GAP) })
            addView(figure(figures.length, "long", 17f, 12f, palette), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = activity.px(SMALL_GAP) })
        }.also { averages ->
            content.addView(LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.BOTTOM
                addView(averages)
                // This zero-width spacer with weight 1 takes the leftover width, which keeps the
                // averages on the left and pushes the week bars to the right edge.
                addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f).apply { leftMargin = activity.px(6) })
                addView(weekBars(HomeRules.week(history.tally, now, zone), palette), LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { leftMargin = activity.px(6) })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = activity.px(8) })
        }
        // This note is added below the figures, which are still drawn.
        if (figures.empty) content.addView(activity.textLine("Nothing counted yet.", 14f, palette.muted, activity.px(8)))
    }

    /**
     * Stacks a value above its muted caption, so no number is shown without a label.
     */
    private fun figure(value: String, caption: String, valueSize: Float, captionSize: Float, palette: Palette): LinearLayout =
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(activity.textLine(value, valueSize, palette.text))
            addView(activity.textLine(caption, captionSize, palette.muted))
        }

    private fun weekBars(week: List<HomeRules.Day>, palette: Palette): LinearLayout {
        // The busiest day sets the bar scale. The result is 0 when the list is empty or every day
        // has no takes.
        val maximum = week.maxOfOrNull { it.takes } ?: 0
        val labels = week.map { day -> activity.textLine(day.label, 12f, palette.muted, activity.px(6)) }
        // Every day column gets this width, the larger of one bar and the widest label, so columns
        // stay evenly spaced whatever the label text.
        val widest = maxOf(activity.px(BAR_WIDTH), labels.maxOf(::naturalWidth))
        return LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.BOTTOM
            week.forEachIndexed { index, day ->
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    // Screen readers announce the day label together with its count.
                    contentDescription = "${day.label} ${day.takes}"
                    // Bars scale relative to the busiest day; days without takes keep a short stub.
                    addView(View(activity).apply {
                        // Days without takes are drawn in the stroke colour instead of cyan.
                        background = roundedBox(if (day.takes == 0) palette.stroke else palette.cyan, if (day.takes == 0) palette.stroke else palette.cyan, activity.px(2))
                    }, LinearLayout.LayoutParams(activity.px(BAR_WIDTH), if (maximum <= 0 || day.takes <= 0) activity.px(3) else activity.px(4 + day.takes * 24 / maximum)))
                    addView(labels[index], LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                }, LinearLayout.LayoutParams(widest, ViewGroup.LayoutParams.WRAP_CONTENT).apply { if (index > 0) leftMargin = activity.px(BAR_GAP) })
            }
        }
    }

    /** Width the view takes when measured without constraints. */
    private fun naturalWidth(view: View): Int {
        // Measuring with UNSPECIFIED in both directions lets the label report the width its text
        // needs before any layout pass.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        return view.measuredWidth
    }

    private companion object {
        const val SMALL_GAP = 12
        const val BAR_WIDTH = 10
        const val BAR_GAP = 5
    }
}
