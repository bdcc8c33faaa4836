package app.inmost.words

import android.util.Log
import app.inmost.settings.AppPrefs

/**
 * Holds the document in the phone's storage, through the [AppPrefs] boundary, so a second screen
 * shows what the first one taught.
 */
class WordsStore(private val prefs: AppPrefs) {

    /** The current document. An absent, empty or refused document is read as empty. */
    fun document(): WordsDocument {
        // Checked on every read, before parsing; it does nothing unless legacy learning is
        // flagged.
        dropLegacyKeys()
        val text = prefs.words
        if (text.isEmpty()) return WordsDocument.EMPTY
        // Only WordsError is read as empty; any other exception reaches the caller.
        return try {
            WordsDocument.parse(text)
        } catch (error: WordsError) {
            // Read as empty, do not rewrite it: the next save replaces it, and until then the reason
            // is in logcat.
            Log.e(TAG, "words document refused: ${error.code} (${error.message})")
            WordsDocument.EMPTY
        }
    }

    /** Store the document. An empty one stores an empty string. */
    fun save(document: WordsDocument) {
        // Storing "" for an empty document lets document() return EMPTY without parsing.
        prefs.words = if (document.fixes.isEmpty() && document.words.isEmpty()) "" else document.write()
    }

    /** Read the current document, change it, store it, hand it back. */
    fun update(change: (WordsDocument) -> WordsDocument): WordsDocument = change(document()).also { save(it) }

    /** The user's own dictionary: one entry per line, empty lines skipped. */
    fun own(): List<String> = prefs.ownWords.split('\n').filter { it.isNotEmpty() }

    /**
     * On the next own(), an entry holding a newline comes back as several entries, and empty
     * entries are lost.
     */
    fun own(words: List<String>) {
        prefs.ownWords = words.joinToString("\n")
    }

    /**
     * A phone that still carries the pre-document learning under the old keys drops it, and logs
     * that it was deleted rather than carried over.
     */
    private fun dropLegacyKeys() {
        if (!prefs.hasLegacyLearning) return
        prefs.dropLegacyLearning()
        Log.i(TAG, "words document: the pre-document learning on this phone was deleted, not carried over")
    }

    private companion object {
        const val TAG = "InmostWords"
    }
}
