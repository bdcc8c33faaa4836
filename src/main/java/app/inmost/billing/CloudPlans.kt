package app.inmost.billing

import android.os.Handler
import android.os.Looper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Asks the licence service whether the cloud plan is on sale.
 */
object CloudPlans {
    /** The pricing page. */
    const val PAGE = "https://vendor.example/#pricing"

    private const val BASE = "https://license.vendor.example"

    /** The plan this app sells. */
    private const val PLAN_ID = "cloud"

    /** Fetches a URL as (status, body); can be swapped within the module. */
    internal var ask: (String) -> Pair<Int, String?> = ::fetch

    /** Whether the cloud plan is sellable, given the status and body the price page returned. */
    fun sellable(status: Int, body: String?): Boolean {
        // A non-2xx status, including the -1 that fetch gives on a network failure, or a missing
        // body, means not sellable.
        if (status !in 200..299 || body == null) return false
        // A body that is not JSON, or that has no "plans" array, counts as not sellable rather
        // than throwing.
        val plans = try {
            JSONObject(body).optJSONArray("plans") ?: return false
        } catch (_: Exception) {
            return false
        }
        for (i in 0 until plans.length()) {
            val plan = plans.optJSONObject(i) ?: continue
            // Only the first entry with this id is judged; any later entry with the same id is
            // never reached.
            if (plan.optString("id") != PLAN_ID) continue
            // Sellable alone is not enough: the plan must also carry a price.
            return plan.optBoolean("sellable", false) && plan.optInt("monthly_cents", 0) > 0
        }
        return false
    }

    /** Ask off the main thread, then report the answer on the main thread. */
    fun refresh(done: (Boolean) -> Unit) {
        Thread {
            // ask blocks on the network, so it runs on this worker thread.
            val reply = ask("$BASE/v1/prices")
            val ok = sellable(reply.first, reply.second)
            // done always runs on the main thread, whatever the outcome.
            Handler(Looper.getMainLooper()).post { done(ok) }
        }.start()
    }

    /** Fetches the page. A network failure is reported as status -1 with no body. */
    private fun fetch(url: String): Pair<Int, String?> = try {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 5_000
        conn.readTimeout = 5_000
        // A 3xx reply is not followed, so it reaches sellable as a non-2xx status.
        conn.instanceFollowRedirects = false
        conn.requestMethod = "GET"
        val code = conn.responseCode
        // A non-2xx reply is read from errorStream, which may be null.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        if (stream == null) {
            code to null
        } else {
            val body = BufferedReader(InputStreamReader(stream, Charsets.UTF_8), 8192)
                .use { it.readText() }
            code to body
        }
    } catch (_: Exception) {
        -1 to null
    }
}
