package app.inmost.settings

/**
 * The four groups the troubleshooting check lists its rows under, one heading
 * each, in this order.
 */
enum class TroubleshootingGroup(val title: String) {
    Grants("GRANTS"),
    Keyboard("KEYBOARD"),
    Engine("ENGINE"),
    LastTake("LAST TAKE"),
}
