package app.inmost.text

/**
 * Telling when two words are one edit apart.
 */
object Edits {

    /** True when [a] and [b] differ by exactly one edit: a substitution, an
     *  insertion, a deletion or two neighbours exchanged. Case is ignored. */
    fun oneApart(a: String, b: String): Boolean {
        val x = a.lowercase()
        val y = b.lowercase()
        // Equal words are zero edits apart, not one.
        if (x == y) return false
        return when {
            x.length == y.length -> oneSwapOrOneLetter(x, y)
            x.length - y.length == 1 -> oneDropped(x, y)
            y.length - x.length == 1 -> oneDropped(y, x)
            else -> false
        }
    }

    private fun oneSwapOrOneLetter(a: String, b: String): Boolean {
        var i = 0
        // Lengths are equal and the words differ, so i stops inside both. With `teh` and `the`,
        // i=1 and the exchange test matches.
        while (i < a.length && a[i] == b[i]) i++
        if (a.regionMatches(i + 1, b, i + 1, a.length - i - 1)) return true // one changed letter
        if (i + 1 < a.length && a[i] == b[i + 1] && a[i + 1] == b[i] &&
            a.regionMatches(i + 2, b, i + 2, a.length - i - 2)
        ) return true // two neighbours exchanged
        return false
    }

    private fun oneDropped(longer: String, shorter: String): Boolean {
        var i = 0
        // With `cat` and `cart`, i=2; skipping `r` leaves `t` against `t`.
        while (i < shorter.length && longer[i] == shorter[i]) i++
        return longer.regionMatches(i + 1, shorter, i, shorter.length - i)
    }
}
