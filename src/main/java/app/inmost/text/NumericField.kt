package app.inmost.text

import app.inmost.keyboard.FieldKind

object NumericField {

    /** [text] kept to what this field takes, or null when the field keeps
     *  what it is given. */
    fun fit(text: String, kind: FieldKind): String? = when (kind) {
        FieldKind.NUMBER -> keep(text, decimal = false)
        FieldKind.DECIMAL -> keep(text, decimal = true)
        else -> null
    }

    private fun keep(text: String, decimal: Boolean): String {
        // A minus sign counts only in decimal fields and only as the first non-blank character;
        // any other minus is dropped.
        val lead = decimal && text.trimStart().startsWith("-")
        val body = StringBuilder()
        var dotted = false
        for (c in text) when {
            c.isDigit() -> body.append(c)
            // Only the first point is kept, so `1.2.3` becomes `1.23`.
            decimal && c == '.' && !dotted -> {
                body.append(c); dotted = true
            }
        }
        if (body.isNotEmpty() && body.last() == '.') {
            // A trailing decimal point is dropped.
            body.deleteCharAt(body.length - 1)
        }
        return "${if (lead) "-" else ""}$body"
    }
}
