package app.inmost.settings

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
