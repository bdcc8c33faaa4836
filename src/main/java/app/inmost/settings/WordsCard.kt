/*
 * Builds the Words settings card inside the given column: a live-words toggle, then a "where the
 * words go" section and a "how a dictation ends" section. Each control writes its preference and
 * then calls render().
 */
package app.inmost.settings

import android.widget.LinearLayout
import app.inmost.keyboard.ImeMode

fun SettingsActivity.wordsCard(column: LinearLayout) {
    val layout = card(column, SettingsCard.Words.title)
    toggle(layout, "Show the words as I speak", null, prefs.showLiveWords) {
        prefs.showLiveWords = it
        render()
    }
    layout.addView(subheading("Where the words go"))
    toggle(layout, "Copy instead of typing", null, prefs.copyInstead) {
        prefs.copyInstead = it
        render()
    }
    // One choice per ImeMode entry, marked selected when it equals the stored mode.
    for (mode in ImeMode.entries) {
        choice(layout, mode.label, prefs.imeMode == mode) {
            prefs.imeMode = mode
            render()
        }
    }
    layout.addView(subheading("How a dictation ends"))
    // These two choices share the single autoStop flag, so exactly one is marked selected.
    choice(layout, "It ends when I stop talking", prefs.autoStop) {
        prefs.autoStop = true
        render()
    }
    choice(layout, "Only when I tap stop", !prefs.autoStop) {
        prefs.autoStop = false
        render()
    }
}
