package app.inmost.accounts

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL

class HttpAccountsTransport(
	private val baseUrl: String = BASE_URL,
	private val timeoutMs: Int = TIMEOUT_MS,
) : AccountsTransport {

	override fun send(call: AccountsCall): AccountsReply? {
		// Kept outside the try so the finally block can disconnect it; it stays null if building
		// or opening the URL fails.
		var connection: HttpURLConnection? = null
		return try {
			val opened = URL(baseUrl.trimEnd('/') + call.path)
				.openConnection() as HttpURLConnection
			connection = opened
			opened.requestMethod = call.method
			opened.connectTimeout = timeoutMs
			opened.readTimeout = timeoutMs
			opened.instanceFollowRedirects = false       // a 3xx comes back as the reply's status
			opened.useCaches = false
			opened.setRequestProperty("Accept", "application/json")
			call.session?.let { opened.setRequestProperty("X-Inmost-Account", it) }
		
			val body = call.body?.toByteArray(Charsets.UTF_8)
			if (body != null) {
				opened.setRequestProperty("Content-Type", "application/json")
				opened.doOutput = true
				// The length counts UTF-8 bytes, not characters: "é" is one character but two
				// bytes.
				opened.setFixedLengthStreamingMode(body.size)
			}
			if (call.body != null) {
				opened.outputStream.use { it.write(call.body!!.toByteArray(Charsets.UTF_8)) }
			}
		
			val status = opened.responseCode
			// Non-2xx bodies come from errorStream, which can be null; that reads as an empty
			// reply.
			val stream = if (status in 200..299) opened.inputStream else opened.errorStream
			val reply = stream?.use { input ->
				input.bufferedReader(Charsets.UTF_8).readText()
			}.orEmpty()
			AccountsReply(status, reply)
		} catch (caughtByTimeout: SocketTimeoutException) {
			// A timed-out call has no reply.
			null
		} catch (unreachable: IOException) {
			// No connection, no route, a refused connection, or the host not resolving.
			null
		} finally {
			// Always release the connection, whatever happened.
			connection?.disconnect()
		}
	}

	companion object {
		/** The default server for account calls. */
		const val BASE_URL = "https://accounts-service.example"
	
		/** Connect and read timeout, in milliseconds. */
		const val TIMEOUT_MS = 20_000
	}
}
