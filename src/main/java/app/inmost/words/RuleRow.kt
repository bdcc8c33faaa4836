package app.inmost.words

/** One row of the rulebook. */
data class RuleRow(val id: String, val title: String, val sentence: String, val input: String?, val example: String?)
