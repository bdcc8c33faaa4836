package app.inmost.settings

/**
 * One settings search result: its title, the page it lives on, and optional
 * help text.
 */
data class SettingsHit(
    val title: String,
    val page: SettingsPage,
    val help: String = "",
)
