/*
 * Stand-in for the device activation server (a licence check), for the start command and the tests.
 * It always refuses: register and check answer that the device is pending, never active, and it
 * hands out no servers or credentials.
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress

class ActivationStubServer(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Base address for ActivationApi.BASE_URL. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        listOf("/api/register.php", "/api/check.php").forEach { path ->
            server.createContext(path) { exchange ->
                exchange.requestBody.readBytes()
                val body = """{"status":"pending","active":false}""".toByteArray()
                exchange.responseHeaders.add("Content-Type", "application/json")
                exchange.sendResponseHeaders(200, body.size.toLong())
                exchange.responseBody.use { it.write(body) }
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}
