/*
 * Stands in for every outside server the app calls: the placeholder https hosts (api.dictation.example,
 * accounts-service.example, inmost.example, feedback.example, feedback-mirror.example,
 * license.vendor.example, updates.example) and huggingface.co. One HTTPS server on port 443 of a
 * loopback address answers for all of them, handing each request to the handler kept for its Host.
 */
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * The stand-in server. [start] binds port 443 on the first free address of 127.0.0.1, 127.0.0.2, ...
 * (so builds in other worktrees can run theirs at once) and writes the hosts file that
 * `-Djdk.net.hosts.file` names, mapping every name of the build's certificate to that address;
 * the app's own HttpURLConnection code then reaches it, trusting it through
 * `-Djavax.net.ssl.trustStore` (both set in surefire's argLine; build/standin.sh makes the certificate).
 *
 * The handlers and the address live in the JVM's system properties, not in this class, so the
 * server is started once per JVM even when Robolectric loads this class again in another sandbox.
 */
object StandIn {
    private const val PASSWORD = "standin"
    private const val HOSTS = "standin.hosts"
    private const val ADDRESS = "standin.address"

    /** The handler for each host name. */
    @Suppress("UNCHECKED_CAST")
    private val handlers: ConcurrentHashMap<String, HttpHandler>
        get() = synchronized(System.getProperties()) {
            System.getProperties().getOrPut(HOSTS) { ConcurrentHashMap<String, HttpHandler>() }
                as ConcurrentHashMap<String, HttpHandler>
        }

    /** Answers for [name] with [handler] from now on, in place of any handler it had. */
    fun host(name: String, handler: HttpHandler) {
        handlers[name] = handler
    }

    /**
     * Starts the server unless this JVM already runs it, with the cloud's answers on
     * api.dictation.example and the other hosts' stand-ins; returns its address.
     */
    fun start(): String = synchronized(System.getProperties()) {
        System.getProperty(ADDRESS)?.let { return it }
        handlers.putIfAbsent("api.dictation.example", CloudStandIn())
        AccountsStandIn().let { handlers.putIfAbsent("accounts-service.example", it); handlers.putIfAbsent("inmost.example", it) }
        FeedbackStandIn().let { handlers.putIfAbsent("feedback.example", it); handlers.putIfAbsent("feedback-mirror.example", it) }
        // The licence service refuses every request.
        handlers.putIfAbsent("license.vendor.example") { it.reply(403, """{"error":"refused"}""") }
        val hostsFile = File(checkNotNull(System.getProperty("jdk.net.hosts.file")) { "run with the build's argLine" })
        val keys = KeyStore.getInstance("PKCS12").apply {
            File(hostsFile.parentFile, "server.p12").inputStream().use { load(it, PASSWORD.toCharArray()) }
        }
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, PASSWORD.toCharArray()) }.keyManagers, null, null)
        }
        val server = bind()
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.executor = Executors.newCachedThreadPool { Thread(it, "standin").apply { isDaemon = true } }
        server.createContext("/") { exchange -> route(exchange) }
        server.start()
        val address = server.address.address.hostAddress
        val names = (keys.getCertificate("standin") as X509Certificate).subjectAlternativeNames.map { it[1] }
        hostsFile.writeText(names.joinToString("") { "$address $it\n" })
        System.setProperty(ADDRESS, address)
        address
    }

    private fun bind(): HttpsServer {
        for (last in 1..254) {
            try {
                return HttpsServer.create(InetSocketAddress(InetAddress.getByAddress(byteArrayOf(127, 0, 0, last.toByte())), 443), 50)
            } catch (_: BindException) {
                // Another build holds this address: try the next.
            }
        }
        throw BindException("no loopback address has port 443 free")
    }

    private fun route(exchange: HttpExchange) = exchange.use {
        val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        handlers[host]?.handle(exchange) ?: exchange.reply(404, """{"error":"not_found"}""")
    }
}

/** Sends [status] with [json] as the body (none when null). */
fun HttpExchange.reply(status: Int, json: String?) {
    val body = json?.toByteArray(Charsets.UTF_8)
    if (body != null) responseHeaders.set("Content-Type", "application/json")
    sendResponseHeaders(status, body?.size?.toLong() ?: -1L)
    body?.let { responseBody.write(it) }
}
