package app.inmost.settings

import app.inmost.accounts.Accounts
import app.inmost.bubble.BubbleService
import app.inmost.engines.Models
import app.inmost.rewrite.RewriteModelCatalog

/**
 * The pages that make up Settings, each with the title shown at its top.
 */
enum class SettingsPage(val title: String) {
    /**
     * No SettingsCard names Index, so of(Index) returns no cards.
     */
    Index("Settings"),
    Dictation("Dictation model"),
    Rewrite("Rewrite and rules"),
    RewriteModel("Rewrite model"),
    Keyboard("Keyboard"),
    Bubble("Bubble"),
    Recordings("Keep recordings"),
    Theme("Theme"),
    Privacy("Privacy"),
    About("About"),
    Account("Account"),
    Troubleshooting("Troubleshooting"),
}

// One group per row: the icon, the name, and the one word that tells you what is in that group now.
val INDEX_ROWS = listOf(
    SettingsPage.Dictation, SettingsPage.Rewrite,
    SettingsPage.Keyboard, SettingsPage.Bubble, SettingsPage.Recordings, SettingsPage.Theme,
    SettingsPage.Privacy, SettingsPage.About,
    SettingsPage.Account,
    SettingsPage.Troubleshooting)

/**
 * This when has no else, so a new SettingsPage will not compile until it gets a branch here.
 */
fun SettingsActivity.groupSummary(page: SettingsPage): String? = when (page) {
    // If the active id matches no known engine, the row shows the bundled engine's name instead of
    // going blank.
    SettingsPage.Dictation -> Models.byId(Models.activeId(prefs, cloud, store))?.name
        ?: Models.bundled.name
    SettingsPage.Rewrite -> activeRewrite()?.name
        ?: RewriteModelCatalog.picked(prefs.rewriteModel).name
    // A null palette means the keyboard follows the app's look.
    SettingsPage.Keyboard -> prefs.keyboardPalette?.label ?: "Same as app"
    SettingsPage.Bubble -> if (BubbleService.running) "On" else "Off"
    SettingsPage.Recordings -> daysLabel(prefs.keepTakeDays)
    SettingsPage.Theme -> look.label
    SettingsPage.Privacy -> if (cloud.allowsRequest()) "Cloud on" else "On this phone"
    SettingsPage.About -> "Inmost ${versionName()}"
    SettingsPage.Account -> Accounts.of(this).label()
    // These rows show no summary
    SettingsPage.Troubleshooting, SettingsPage.RewriteModel, SettingsPage.Index -> null
}
