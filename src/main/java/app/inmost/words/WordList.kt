package app.inmost.words

import android.content.Context
import android.util.Log
import app.inmost.swipe.Swipe
import java.io.IOException

/**
 * The dictionary the keyboard knows words by, for swipe decoding and corrections: the asset
 * [ASSET], one word a line, most common first; lines starting with `#` are comments.
 */
object WordList {
    const val ASSET = "words.txt"

    private const val TAG = "InmostWords"

    @Volatile private var loaded: Swipe.Dictionary? = null

    /** The dictionary if it has loaded; never starts the work. */
    fun ready(): Swipe.Dictionary? = loaded

    /** Loads and keeps the dictionary, or null when the asset cannot be read (tried again next time). */
    fun of(context: Context): Swipe.Dictionary? = loaded ?: synchronized(this) {
        loaded ?: try {
            val words = context.assets.open(ASSET).bufferedReader().useLines { lines ->
                lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toList()
            }
            Swipe.Dictionary(words).also { loaded = it }
        } catch (e: IOException) {
            Log.e(TAG, "word list missing or unreadable", e)
            null
        }
    }
}
