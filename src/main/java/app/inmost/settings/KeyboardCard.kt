package app.inmost.settings

import android.widget.LinearLayout
import app.inmost.keyboard.LayoutStyle
import app.inmost.keyboard.SuggestionMode
import app.inmost.keyboard.SuggestionStrip
import app.inmost.swipe.SwipeDiary
import app.inmost.ui.Palette
import app.inmost.ui.actionButton
import app.inmost.warmup.Warmup
import app.inmost.warmup.WarmupCapture
import app.inmost.warmup.WarmupPack
import app.inmost.warmup.WarmupSession
import kotlin.math.roundToInt

/** The keyboard's layout, feel, suggestion strip, colours, swipe diary and kept warm-up swipes; the keyboard reads them as it draws. */
internal fun SettingsActivity.keyboardCard(column: LinearLayout) {
    val card = card(column, SettingsCard.Keyboard.title)
    card.addView(subheading("Layout"))
    for (style in LayoutStyle.entries) {
        choice(card, style.label, prefs.layout == style) { prefs.layout = style; render() }
    }
    toggle(card, "Vibrate on each key", null, prefs.haptics) { prefs.haptics = it; render() }

    card.addView(subheading("Suggestions"))
    for (mode in SuggestionMode.entries) {
        choice(card, suggestionLabel(mode), prefs.suggestionWhat == mode.id) {
            prefs.suggestionWhat = mode.id
            render()
        }
    }
    card.addView(subheading("Words on the strip"))
    for (count in SuggestionStrip.counts) {
        choice(card, "$count", prefs.suggestionCount == count) { prefs.suggestionCount = count; render() }
    }

    card.addView(subheading("Colours"))
    choice(card, "Same as app", prefs.keyboardPalette == null) { prefs.keyboardPalette = null; render() }
    for (palette in Palette.entries) {
        choice(card, palette.label, prefs.keyboardPalette == palette) { prefs.keyboardPalette = palette; render() }
    }

    toggle(
        card, "Keep a diary of my swipes", "Kept in this app's files. Never sent anywhere.", prefs.swipeDiary,
    ) { prefs.swipeDiary = it; render() }
    val diary = SwipeDiary.kept(filesDir)
    val swipes = diary.sumOf { file -> file.useLines { it.count() } }
    card.addView(note(if (diary.isEmpty()) "No swipes are kept." else "Swipes kept: $swipes (${diary.sumOf { it.length() } / 1024} KB).", top = 4))
    if (diary.isNotEmpty()) card.addView(actionButton("Delete my swipe diary", look) { SwipeDiary.clear(filesDir); render() })

    // Choosing a pack starts a warm-up; the keyboard runs it and names each word to swipe.
    card.addView(subheading("Warm up my swiping"))
    for (flavour in Warmup.FLAVOURS) {
        val pack = WarmupPack.of(this, flavour)
        choice(card, pack.title, prefs.warmupSession.isNotEmpty() && prefs.warmupFlavour == flavour) {
            prefs.warmupFlavour = flavour
            prefs.warmupSession = WarmupSession.begin(pack, System.currentTimeMillis()).snapshot()
            render()
        }
    }
    toggle(card, "Keep my warm-up swipes", "Kept in this app's files.", prefs.warmupCapture) { prefs.warmupCapture = it; render() }
    val warmup = WarmupCapture.summary(filesDir)
    card.addView(note(if (warmup.swipes == 0) "No warm-up swipes are kept." else "Warm-up swipes kept: ${warmup.swipes}, " +
        "${warmup.rightFirstTry} right first time (${(warmup.share * 100).roundToInt()}%), ${warmup.bytes / 1024} KB.", top = 4))
    if (warmup.swipes > 0) card.addView(actionButton("Delete my warm-up swipes", look) { WarmupCapture.clear(filesDir); render() })
}

/** What the strip offers in [mode], as the picker words it. */
private fun suggestionLabel(mode: SuggestionMode): String = when (mode) {
    SuggestionMode.NEXT_WORD -> "Guess the next word"
    SuggestionMode.CORRECTIONS -> "Offer corrections for what I typed"
}
