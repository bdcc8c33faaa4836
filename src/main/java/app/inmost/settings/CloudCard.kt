/*
 * Builds the cloud dictation settings card: a block saying what is sent, then a row for the cloud
 * model, then up to three notes. Each note is added only when its source returns non-null, so the
 * card may end at the model row.
 */
package app.inmost.settings

import android.widget.LinearLayout
import app.inmost.cloud.CloudIncluded
import app.inmost.engines.Models
import app.inmost.trial.FreeWords
import app.inmost.ui.Palette
import app.inmost.ui.addRow

/** What cloud dictation sends, the cloud model row, then any notes on what is included. */
internal fun SettingsActivity.cloudCard(column: LinearLayout) {
    val palette = look
    val state = trial.state()
    val section = card(column, "Cloud dictation")
    section.addView(
        block(
            "Cloud dictation sends the audio of each recording and the spellings and " +
                "fixes on this phone to cloud.example, where it is transcribed and " +
                "the text comes back. Nothing else leaves this phone.",
            palette.muted, Palette.mix(palette.ink, palette.cyan, 0.18f), palette.stroke,
        ),
    )
    // Only the cloud model is passed as the list, unlike the full table in the model card.
    addRow(
        this,
        section,
        modelRow(Models.cloud, Models.activeId(prefs, cloud, store), listOf(Models.cloud), totalRamBytes()),
    )
    CloudIncluded.included(state)?.let { section.addView(note(it)) }
    // Combines the trial state read above with the free words already spent.
    CloudIncluded.week(state, FreeWords.of(this).spent())?.let { section.addView(note(it, top = 2)) }
    // Shown last, in magenta.
    cloudNote?.let { section.addView(note(it, color = look.magenta, top = 2)) }
}
