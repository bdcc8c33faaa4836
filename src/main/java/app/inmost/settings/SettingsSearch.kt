/*
 * Finds settings by text typed into the search box. It merges index rows, hand-listed page
 * entries, one entry per palette and the on-phone engines, keeping one entry per title and page
 * pair. A query is trimmed and folded the same way as each row, then matched as a substring of the
 * row's folded title or help text.
 */
package app.inmost.settings

import app.inmost.engines.Models
import app.inmost.ui.Palette
import java.text.Normalizer
import java.util.Locale

object SettingsSearch {
    const val HINT = "Search settings"
    const val NOTHING = "Nothing in Settings matches that."

    private val index: List<SettingsHit> =
        INDEX_ROWS.map { SettingsHit(it.title, it) }

    /**
     * Only the diary entry carries help text, so it alone can match on words missing from its
     * title.
     */
    private val pages: List<SettingsHit> =
        listOf(
            SettingsHit("Model", SettingsPage.Dictation),
            SettingsHit(SettingsCard.Words.title, SettingsPage.Dictation),
            SettingsHit("Sort", SettingsPage.Dictation),
            SettingsHit("Cloud dictation", SettingsPage.Privacy),
            SettingsHit("Keep a diary of my swipes", SettingsPage.Keyboard,
                help = "Kept in this app's files. Never sent anywhere."),
            SettingsHit("Keep dictations for", SettingsPage.Recordings),
            SettingsHit("Keep at most", SettingsPage.Recordings),
            SettingsHit("Licenses", SettingsPage.About),
            SettingsHit("Microphone", SettingsPage.Troubleshooting),
        ) + Palette.entries.map { SettingsHit(it.label, SettingsPage.Theme) }

    // Only the engines on this phone; cloud engines are left out.
    fun rows(): List<SettingsHit> = (index + pages +
        Models.all.filter { !it.cloud }.map { SettingsHit(it.name, SettingsPage.Dictation, it.vendor) }).distinctBy { it.title to it.page }

    fun hits(query: String): List<SettingsHit> {
        val q = fold(query.trim())
        // A blank query returns nothing rather than every row.
        if (q.isEmpty()) return emptyList()
        // Rows are rebuilt on each call, so engine list changes show at once; " Café " folds to
        // "cafe" and matches a "CAFE" title.
        return rows().filter { fold(it.title).contains(q) || fold(it.help).contains(q) }
    }

    // accented and plain mean the same thing, so neither loses you the row
    fun fold(text: String): String =
        Normalizer.normalize(text, Normalizer.Form.NFD)
            .filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
            .lowercase(Locale.US)
}
