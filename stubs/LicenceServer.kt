// Stand-in for the licence server: a small HTTP server on 127.0.0.1 that records device
// registrations and never approves one. ActivationManager is pointed at it through the
// smartcam.activation.site setting; it writes or fakes no licence.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONObject

class LicenceServer {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** Registered codes and their device hashes. */
    val registered = java.util.concurrent.ConcurrentHashMap<String, String>()
    /** How many status checks have been answered. */
    val statusChecks = java.util.concurrent.atomic.AtomicInteger()
    val site get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/api/device/register") { exchange ->
            if (exchange.requestMethod != "POST") return@createContext reply(exchange, 405, "")
            val body = JSONObject(exchange.requestBody.bufferedReader().readText())
            registered[body.getString("code")] = body.getString("deviceHash")
            reply(exchange, 200, JSONObject().put("status", "registered").toString())
        }
        server.createContext("/api/license/status") { exchange ->
            val query = (exchange.requestURI.rawQuery ?: "").split('&').associate {
                it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            }
            statusChecks.incrementAndGet()
            if (registered.containsKey(query["code"])) reply(exchange, 200, JSONObject().put("status", "pending").toString())
            else reply(exchange, 404, JSONObject().put("error", "unknown code").toString())
        }
        server.start()
        System.setProperty("smartcam.activation.site", site)
    }

    fun stop() = server.stop(0)

    private fun reply(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }
}
