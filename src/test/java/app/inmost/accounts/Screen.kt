package app.inmost.accounts

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf

/* What a test does as the person: reads a screen, taps it, and plays the browser. */

/** Runs the main looper until [done] holds, so the screens' worker threads can answer. */
fun waitFor(done: () -> Boolean) {
    val until = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < until) { "still waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

private fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

/** The texts the screen shows. */
val Activity.texts: List<String>
    get() = window.decorView.all().mapNotNull { (it as? TextView)?.text?.toString() }

/** The text view showing [text], or the field hinted with it. */
fun Activity.view(text: String): TextView = window.decorView.all().filterIsInstance<TextView>()
    .first { it.text.toString() == text || it.hint?.toString() == text }

/** Taps whatever takes taps around [text]. */
fun Activity.tap(text: String) {
    check(generateSequence(view(text) as View) { it.parent as? View }.first { it.isClickable }.performClick())
}

/** The page the app sent the browser to. */
fun Activity.browserOpened(): String {
    var opened: Intent? = null
    waitFor { opened = shadowOf(this).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }; opened != null }
    return opened!!.dataString!!
}

/** What the browser got for one request, redirects not followed. */
class Page(val status: Int, val location: String?, val body: String)

fun browse(url: String, post: String? = null): Page {
    val http = URL(url).openConnection() as HttpURLConnection
    http.instanceFollowRedirects = false
    post?.let { http.doOutput = true; http.outputStream.use { out -> out.write(it.toByteArray()) } }
    val stream = if (http.responseCode < 400) http.inputStream else http.errorStream
    return Page(http.responseCode, http.getHeaderField("Location"), stream?.use { it.readBytes().decodeToString() }.orEmpty())
}
