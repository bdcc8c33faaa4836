package app.inmost.keyboard

import app.inmost.text.Edits
import kotlin.math.abs

/**
 * The slips a thumb actually produces: a finger lands on the key beside its
 * target. A single substitution qualifies only when the letters neighbour
 * one another on the layout; other single edits always do.
 */
object Slips {

    /**
     * Whether [candidate] is a plausible reading of [typed]: one edit apart,
     * and for a substitution the two letters stand adjacent on the layout.
     */
    fun plausible(typed: String, candidate: String): Boolean {
        // More than one edit away is rejected before the layout is consulted.
        if (!Edits.oneApart(typed, candidate)) return false
        val a = typed.lowercase()
        val b = candidate.lowercase()
        // A one-edit pair that isn't a same-length single swap passes with no layout check.
        val swap = substitution(a, b) ?: return true
        return beside(swap.first, swap.second)
    }

    /** The single differing pair, or null when there is no lone substitution. */
    private fun substitution(a: String, b: String): Pair<Char, Char>? {
        if (a.length != b.length) return null
        var diff = -1
        for (i in a.indices) {
            if (a[i] == b[i]) continue
            if (diff >= 0) return null
            diff = i
        }
        // No difference left after lowercasing means the edit was case only, which passes.
        return if (diff < 0) null else a[diff] to b[diff]
    }

    private fun beside(x: Char, y: Char): Boolean {
        val xa = place(x)
        val ya = place(y)
        // A letter not on the layout can't be placed, so it is not ruled out.
        if (xa == null || ya == null) return true
        // Rows and columns each within one, so diagonal neighbours count as beside.
        return abs(xa.first - ya.first) <= 1 && abs(xa.second - ya.second) <= 1
    }

    /** Row/column of a letter on the layout. Letters off it reach anything. */
    private fun place(c: Char): Pair<Int, Int>? {
        KeyboardLayout.letterRows.forEachIndexed { row, line ->
            val col = line.indexOf(c)
            if (col >= 0) return row to col
        }
        return null
    }
}
