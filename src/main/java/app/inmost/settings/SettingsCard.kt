package app.inmost.settings

import android.widget.LinearLayout

/**
 * Every card, on every page.
 *
 * Each card belongs to one [SettingsPage], carries the title shown above it, and
 * is drawn by a top-level helper that takes the hosting activity and the column
 * to fill.
 */
internal enum class SettingsCard(
    val page: SettingsPage,
    val title: String,
    private val draw: SettingsActivity.(LinearLayout) -> Unit,
) {
    /**
     * Declaration order matters: of() keeps it, so moving an entry moves its card within the
     * page's list.
     */
    Rewrite(SettingsPage.Rewrite, "Rewrite", SettingsActivity::rewriteCard),
    Rules(SettingsPage.Rewrite, "Rules", SettingsActivity::rulesCard),

    Model(SettingsPage.Dictation, "Model", SettingsActivity::dictationCard),
    Words(SettingsPage.Dictation, "Spellings and fixes", SettingsActivity::wordsCard),

    RewriteModels(SettingsPage.RewriteModel, "The models", SettingsActivity::rewriteModelsCard),

    Keyboard(SettingsPage.Keyboard, "Keyboard", SettingsActivity::keyboardCard),

    Bubble(SettingsPage.Bubble, "Bubble", SettingsActivity::bubbleCard),

    Recordings(SettingsPage.Recordings, "Keep recordings", SettingsActivity::recordingsCard),

    ThemeCard(SettingsPage.Theme, "Theme", SettingsActivity::themeCard),

    Cloud(SettingsPage.Privacy, "Cloud dictation", SettingsActivity::cloudCard),

    AboutCard(SettingsPage.About, "About", SettingsActivity::aboutCard),

    Account(SettingsPage.Account, "Account", SettingsActivity::accountCard),

    Troubleshooting(SettingsPage.Troubleshooting, "Troubleshooting", SettingsActivity::troubleshootingCard),
    ;

    /** Draws this card into [column]. */
    fun on(owner: SettingsActivity, column: LinearLayout) {
        // draw is an extension, so owner becomes its receiver and column its only argument.
        owner.draw(column)
    }

    companion object {
        /**
         * Returns cards in declaration order; a page with no cards, such as Index, gets an empty
         * list.
         */
        fun of(page: SettingsPage): List<SettingsCard> = entries.filter { it.page == page }
    }
}
