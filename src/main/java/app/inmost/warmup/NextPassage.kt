package app.inmost.warmup

/**
 * Picks the passage with the most words that use a letter the tester has not covered yet.
 */
fun nextPassage(
    pack: WarmupPack,
    covered: Set<Char>,
    used: List<Int>,
): Int {
    val missing = Warmup.ALPHABET.toSet() - covered
    var best = 0
    // Starting below zero lets the first passage win even when it has no such word. An empty pack
    // returns 0.
    var bestGain = -1
    var bestUsed = Int.MAX_VALUE
    pack.passages.forEachIndexed { index, passage ->
        val gain = passage.words.count { word -> word.lowercase().any { it in missing } }
        val timesUsed = used.count { it == index }
        // More such words wins. Ties go to the passage worked the fewest times.
        if (gain > bestGain || (gain == bestGain && timesUsed < bestUsed)) {
            best = index
            bestGain = gain
            bestUsed = timesUsed
        }
    }
    return best
}
