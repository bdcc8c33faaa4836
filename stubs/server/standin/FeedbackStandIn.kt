/*
 * Stands in for the feedback collector at feedback.example and its mirror at feedback-mirror.example:
 * POST /v1/feedback with one JSON report.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONException
import org.json.JSONObject

/** Keeps each report it accepts; a test can have it refuse with a status, or not answer at all. */
class FeedbackStandIn : HttpHandler {
    /** The bodies accepted, oldest first. */
    val reports = CopyOnWriteArrayList<String>()

    /** When set, every report is refused with this status. */
    @Volatile var refuse: Int? = null

    /** When false, the connection is dropped unanswered, as a host that cannot be reached. */
    @Volatile var reachable = true

    override fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val refused = refuse
        when {
            !reachable -> exchange.close()
            "${exchange.requestMethod} ${exchange.requestURI.path}" != "POST /v1/feedback" ->
                exchange.reply(404, """{"error":"not_found"}""")
            refused != null -> exchange.reply(refused, """{"error":"refused"}""")
            !readable(body) -> exchange.reply(400, """{"error":"bad_report"}""")
            else -> {
                reports += body
                exchange.reply(202, """{"ok":true}""")
            }
        }
    }

    /** A report of schema inmost.feedback/1 with an id and a message. */
    private fun readable(body: String): Boolean = try {
        val report = JSONObject(body)
        report.optString("schema") == "inmost.feedback/1" && report.optString("id").isNotEmpty() &&
            report.optString("message").isNotBlank()
    } catch (_: JSONException) {
        false
    }
}
