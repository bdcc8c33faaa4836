/*
 * The values startStep returns, each carrying its title and button label.
 */
package app.inmost.home

// Two steps, in the order they are offered.
enum class StartStep(val title: String, val action: String) {
    MICROPHONE(HomeRules.ALLOW_MIC_TITLE, HomeRules.ALLOW_MIC),
    BUBBLE(HomeRules.BUBBLE_TITLE, HomeRules.bubbleControl(false)),
}
