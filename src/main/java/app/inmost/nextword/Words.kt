package app.inmost.nextword

import app.inmost.text.Apostrophe

/**
 * The last words of the text, in order, nearest last.
 */
object Words {

  /**
   * A word is a run of letters, digits and apostrophes. Returns at most [count] of the last words,
   * apostrophe-straightened and lowercased.
   */
  fun before(before: String, count: Int): List<String> {
    val end = before.length
    val words = ArrayList<String>(count)
    var wordEnd = -1
    var i = end - 1
    while (i >= 0) {
      val c = before[i]
      val wordChar = c.isLetterOrDigit() || Apostrophe.isApostrophe(c)
      if (wordChar) {
        // Scanning backwards, the first word character met marks the end of the word, one past it.
        if (wordEnd < 0) wordEnd = i + 1
      } else if (wordEnd >= 0) {
        words.add(Apostrophe.straight(before.substring(i + 1, wordEnd)).lowercase())
        if (words.size == count) break
        wordEnd = -1
      }
      i--
    }
    // The word at the very start of the text has no separator before it, so it closes here.
    if (wordEnd >= 0 && words.size < count) {
      words.add(Apostrophe.straight(before.substring(0, wordEnd)).lowercase())
    }
    return words.asReversed()
  }

  /** The words on the last line of [text]. */
  fun line(text: String): Set<String> {
    val line = text.substringAfterLast('\n')
    // A line of length n holds at most n / 2 + 1 words, e.g. "a b c" has 3.
    return before(line, line.length / 2 + 1).toSet()
  }

  const val TAIL = 64
}
