package app.inmost.words

import java.util.regex.PatternSyntaxException

/** Puts a document's fixes to work on a text. */
object WordsApply {

    /** Where a word neither starts nor ends: letters and the marks [CorrectionRules.WORD] joins. */
    private const val INSIDE = "\\p{L}'\\u2019\\-"

    /** [text] with each fix of [document] applied in order; a regex fix that will not compile is skipped. */
    fun apply(document: WordsDocument, text: String): String =
        document.fixes.mapNotNull(::compiled).fold(text) { out, fix -> fix.applyTo(out) }

    /**
     * A literal fix matches its words whole, any case, any apostrophe and any spacing between them,
     * and puts its replacement as written. A regex fix is its own pattern and `$1` template.
     */
    private fun compiled(fix: Fix): CompiledFix? = when (fix.match) {
        FixMatch.LITERAL -> {
            val words = CorrectionRules.words(fix.heard).joinToString("\\s+") { word ->
                word.split('\'', '\u2019').joinToString("['\\u2019]") { Regex.escape(it) }
            }
            if (words.isEmpty()) null
            else CompiledFix(Regex("(?<![$INSIDE])$words(?![$INSIDE])", RegexOption.IGNORE_CASE), Regex.escapeReplacement(fix.replace))
        }
        FixMatch.REGEX -> try {
            CompiledFix(Regex(fix.heard), fix.replace)
        } catch (e: PatternSyntaxException) {
            null
        }
    }
}
