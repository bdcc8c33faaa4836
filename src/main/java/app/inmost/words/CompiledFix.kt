package app.inmost.words

import kotlin.text.Regex

/** A compiled correction rule: replaces every match of [expression] with [template]. */
class CompiledFix(private val expression: Regex, private val template: String) {
    /**
     * The template uses regex replacement syntax, so $1 inserts group 1.
     */
    fun applyTo(text: String): String = expression.replace(text, template)
}
