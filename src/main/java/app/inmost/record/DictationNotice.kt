package app.inmost.record

/**
 * Why the last dictation was not typed, for Home's status line. Held for the life of the process;
 * the bubble sets and clears it.
 */
object DictationNotice {
    @Volatile
    var sentence: String? = null
        private set

    fun said(sentence: String) {
        this.sentence = sentence
    }

    fun clear() {
        sentence = null
    }
}
