/*
 * Maps stored ids to layout styles, and byId returns SIMPLE for null or unknown ids.
 */
package app.inmost.keyboard

/** How much the keyboard layout shows. */
enum class LayoutStyle(val id: String, val label: String) {
    SIMPLE("simple", "Simple"),

    FULL("full", "Full");

    companion object {
        val DEFAULT = SIMPLE

        fun byId(id: String?): LayoutStyle = entries.firstOrNull { it.id == id } ?: DEFAULT
    }
}
