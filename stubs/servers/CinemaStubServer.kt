/*
 * Stand-in for the outside movie-database web service that CinemaApi.details reads (a film or
 * series by kind and id, with genres, runtime, cast and videos), and for the video site's watch
 * page whose player data the NewPipe stand-in reads. Tests start it on 127.0.0.1 on a free port
 * and point CinemaApi.baseUrl at [CinemaStubServer.baseUrl]. It answers from the small data file
 * stubs/servers/cinema-titles.json: "movie/1001" (Intouchables) has a trailer, "tv/2002"
 * (Kaamelott) has none.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONObject

/**
 * A movie-database server on 127.0.0.1:[port] (0 picks a free port).
 *
 * Answers `GET /{kind}/{id}` (any query) with that title's JSON, and `GET /watch?v={id}` with an
 * HTML page that embeds the video's player data as `var ytInitialPlayerResponse = {…};`. Anything
 * else gets HTTP 404. "{base}" in the data becomes [baseUrl].
 */
class CinemaStubServer(port: Int = 0) : AutoCloseable {
    private val data = JSONObject(stubData("cinema-titles.json"))
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        server.createContext("/") { exchange -> exchange.use(::handle) }
        server.start()
    }

    /** "http://127.0.0.1:PORT", without a trailing '/'. */
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** The watch page address of a video id on this server. */
    fun watchUrl(videoId: String): String = "$baseUrl/watch?v=$videoId"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trim('/')
        if (path == "watch") {
            val videoId = exchange.query()["v"].orEmpty()
            val player = data.getJSONObject("watch").optJSONObject(videoId)
                ?: return reply(exchange, 404, "text/html", "<html><body>Vidéo introuvable</body></html>")
            val page = "<html><head><title>$videoId</title></head><body><script>" +
                "var ytInitialPlayerResponse = $player;var meta = {};</script></body></html>"
            return reply(exchange, 200, "text/html", page.replace("{base}", baseUrl))
        }
        val title = data.getJSONObject("titles").optJSONObject(path)
            ?: return reply(exchange, 404, "application/json", """{"success":false,"status_code":34,"status_message":"The resource you requested could not be found."}""")
        reply(exchange, 200, "application/json", title.toString().replace("{base}", baseUrl))
    }

    private fun reply(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
