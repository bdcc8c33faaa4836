/*
 * Stands in for the Inmost accounts service at accounts-service.example (the /v1/accounts calls) and for
 * the Google and Apple sign-in pages at inmost.example (/google, /apple) that hand a session back.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

/**
 * A plain sign-in service: accounts made of identities (email, google, apple), sessions sent in
 * the X-Inmost-Account header, codes "emailed" into [mail], and the error codes of the protocol.
 * Register one instance for both hosts: `accounts-service.example` and `inmost.example`.
 */
class AccountsStandIn : HttpHandler {
    private class Identity(val subject: String, val provider: String, val email: String?)
    private class Person(val id: String, val identities: MutableList<Identity>, var license: JSONObject? = null)
    private class Held(val person: Person, val expiresAt: Instant)

    private val people = mutableListOf<Person>()
    private val sessions = HashMap<String, Held>()
    private val codes = HashMap<String, String>()
    private val appleStates = HashSet<String>()
    private val random = SecureRandom()

    /** Each email this service sent, as "To: <address>\n<text>", oldest first: the codes are read here. */
    val mail = CopyOnWriteArrayList<String>()

    /** The vendor's side of a sale: the account holding [email] (made if none does) gets a licence. */
    @Synchronized
    fun license(email: String, plan: String, until: String?) {
        val person = holder("email:$email") ?: made(Identity("email:$email", "email", email))
        person.license = JSONObject().put("id", "lic-${person.id}").put("plan", plan).put("until", until)
    }

    @Synchronized
    override fun handle(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /google" -> {
                val port = query["port"]?.toIntOrNull() ?: return exchange.reply(400, error("bad_request"))
                handBack(exchange, "http://127.0.0.1:$port/inmost-account", "google", query)
            }
            "GET /apple" -> {
                if (!appleStates.remove(query["state"])) return exchange.reply(400, error("bad_state"))
                handBack(exchange, "inmost://apple-handback", "apple", query)
            }
            else -> api(exchange)
        }
    }

    /** The page a browser opens: signs [provider]'s person in and sends the browser back to [to]. */
    private fun handBack(exchange: HttpExchange, to: String, provider: String, query: Map<String, String>) {
        val email = query["email"] ?: "someone@$provider.example"
        val subject = "$provider:$email"
        val (token, expiresAt) = session(holder(subject) ?: made(Identity(subject, provider, email)))
        val fragment = mapOf("token" to token, "expires_at" to expiresAt, "state" to query["state"].orEmpty())
            .entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
        exchange.responseHeaders.set("Location", "$to#$fragment")
        exchange.reply(302, null)
    }

    private fun api(exchange: HttpExchange) {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val body = if (text.isBlank()) JSONObject() else JSONObject(text)
        val token = exchange.requestHeaders.getFirst("X-Inmost-Account")
        val held = token?.let { sessions[it] }
        if (token != null && held == null) return exchange.reply(401, error("no_session"))
        if (held != null && held.expiresAt < Instant.now()) return exchange.reply(401, error("expired"))
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "POST /v1/accounts/email" -> {
                val email = body.optString("email")
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return exchange.reply(400, error("bad_email"))
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = code
                mail += "To: $email\nYour Inmost sign-in code is $code."
                exchange.reply(200, """{"sent":true}""")
            }
            "POST /v1/accounts/email/code" -> {
                val email = body.optString("email")
                if (codes[email] == null || codes[email] != body.optString("code")) return exchange.reply(400, error("bad_code"))
                codes.remove(email)
                val owner = holder("email:$email")
                val person = when {
                    held == null -> owner ?: made(Identity("email:$email", "email", email))
                    owner != null && owner !== held.person -> return exchange.reply(409, error("identity_taken"))
                    else -> held.person.also { if (owner == null) it.identities += Identity("email:$email", "email", email) }
                }
                val (minted, expiresAt) = session(person)
                exchange.reply(200, JSONObject().put("token", minted).put("expires_at", expiresAt).put("account", json(person)).toString())
            }
            "POST /v1/accounts/apple/start" -> {
                val state = secret()
                appleStates += state
                exchange.reply(200, JSONObject().put("url", "https://inmost.example/apple?state=$state").put("state", state).toString())
            }
            else -> signedIn(exchange, held ?: return exchange.reply(401, error("no_session")), token!!, body)
        }
    }

    private fun signedIn(exchange: HttpExchange, held: Held, token: String, body: JSONObject) {
        val person = held.person
        when ("${exchange.requestMethod} ${exchange.requestURI.path}") {
            "GET /v1/accounts/me" -> exchange.reply(200, JSONObject().put("account", json(person)).toString())
            "POST /v1/accounts/unlink" -> {
                val identity = person.identities.firstOrNull { it.subject == body.optString("subject") }
                    ?: return exchange.reply(404, error("not_found"))
                if (person.identities.size == 1) return exchange.reply(409, error("last_identity"))
                person.identities -= identity
                exchange.reply(200, JSONObject().put("account", json(person)).toString())
            }
            "POST /v1/accounts/signout" -> {
                sessions.remove(token)
                exchange.reply(200, """{"ok":true}""")
            }
            "POST /v1/accounts/delete" -> {
                people -= person
                sessions.values.removeIf { it.person === person }
                exchange.reply(200, """{"ok":true}""")
            }
            else -> exchange.reply(404, error("not_found"))
        }
    }

    private fun holder(subject: String): Person? = people.firstOrNull { p -> p.identities.any { it.subject == subject } }

    private fun made(identity: Identity): Person = Person("acct-${secret().take(12)}", mutableListOf(identity)).also { people += it }

    /** A new session for [person], good for 30 days: its token and expiry. */
    private fun session(person: Person): Pair<String, String> {
        val token = secret()
        val expiresAt = Instant.now().plus(Duration.ofDays(30)).truncatedTo(java.time.temporal.ChronoUnit.SECONDS)
        sessions[token] = Held(person, expiresAt)
        return token to expiresAt.toString()
    }

    private fun json(person: Person): JSONObject = JSONObject()
        .put("id", person.id)
        .put("identities", JSONArray(person.identities.map {
            JSONObject().put("subject", it.subject).put("provider", it.provider).put("email", it.email)
        }))
        .apply { person.license?.let { put("license", it) } }

    private fun secret(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

    private fun error(code: String) = """{"error":"$code"}"""
}
