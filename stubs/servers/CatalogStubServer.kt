/*
 * Stand-in for the outside IPTV catalog server (the Xtream-style `player_api.php` the app reads its
 * categories, channels, movies, series and details from). Tests start it on 127.0.0.1 on a free
 * port and point SERVER_URL / ACTIVE_SERVER_URLS at [CatalogStubServer.baseUrl]. It answers from
 * the small data file stubs/servers/catalog.json.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

/**
 * A catalog server on 127.0.0.1:[port] (0 picks a free port).
 *
 * Answers `/player_api.php?username=…&password=…&action=…` for get_live_categories,
 * get_vod_categories, get_series_categories, get_live_streams, get_vod_streams, get_series (each
 * with an optional category_id filter), get_vod_info&vod_id and get_series_info&series_id. Wrong
 * credentials get `{"user_info":{"auth":0}}`, as real servers answer. While [refusing] is set every
 * request gets HTTP 503. Every request, refused or not, is counted per action ([requests]).
 */
class CatalogStubServer(port: Int = 0) : AutoCloseable {
    private val data = JSONObject(stubData("catalog.json"))
    private val counts = ConcurrentHashMap<String, AtomicInteger>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The account the data file accepts. */
    val username: String = data.getString("username")
    val password: String = data.getString("password")

    /** When set, every request is answered with HTTP 503 (a dead server, for failover). */
    @Volatile
    var refusing: Boolean = false

    init {
        server.createContext("/player_api.php") { exchange -> exchange.use(::handle) }
        server.start()
    }

    /** "http://127.0.0.1:PORT", without a trailing '/'. */
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** How many requests named this action (refused ones included). */
    fun requests(action: String): Int = counts[action]?.get() ?: 0

    /** Forgets every count. */
    fun resetCounts() = counts.clear()

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val query = exchange.query()
        val action = query["action"].orEmpty()
        counts.getOrPut(action) { AtomicInteger() }.incrementAndGet()
        if (refusing) return reply(exchange, 503, "")
        if (query["username"] != username || query["password"] != password) return reply(exchange, 200, """{"user_info":{"auth":0}}""")
        val body = when (action) {
            "get_live_categories" -> data.getJSONArray("live_categories").toString()
            "get_vod_categories" -> data.getJSONArray("vod_categories").toString()
            "get_series_categories" -> data.getJSONArray("series_categories").toString()
            "get_live_streams" -> rows("live_streams", query["category_id"]).toString()
            "get_vod_streams" -> rows("vod_streams", query["category_id"]).toString()
            "get_series" -> rows("series", query["category_id"]).toString()
            "get_vod_info" -> vodInfo(query["vod_id"].orEmpty()).toString()
            "get_series_info" -> seriesInfo(query["series_id"].orEmpty()).toString()
            "" -> """{"user_info":{"auth":1,"status":"Active","username":${JSONObject.quote(username)}}}"""
            else -> "[]"
        }
        reply(exchange, 200, body.replace("{base}", baseUrl))
    }

    /** The rows of a list, only those of [categoryId] when one is given. */
    private fun rows(name: String, categoryId: String?): JSONArray {
        val all = data.getJSONArray(name)
        if (categoryId.isNullOrEmpty()) return all
        return JSONArray().also { kept ->
            for (index in 0 until all.length()) all.getJSONObject(index).takeIf { it.optString("category_id") == categoryId }?.let(kept::put)
        }
    }

    private fun row(name: String, idField: String, id: String): JSONObject? {
        val all = data.getJSONArray(name)
        return (0 until all.length()).map(all::getJSONObject).firstOrNull { it.optString(idField) == id }
    }

    /** {"info":{…},"movie_data":{…}}; an unknown movie gets empty arrays, as real servers send. */
    private fun vodInfo(id: String): JSONObject {
        val movie = row("vod_streams", "stream_id", id) ?: return JSONObject().put("info", JSONArray()).put("movie_data", JSONArray())
        val movieData = JSONObject()
        listOf("stream_id", "name", "added", "category_id", "container_extension").forEach { movieData.put(it, movie.opt(it)) }
        return JSONObject().put("info", data.getJSONObject("vod_info").optJSONObject(id) ?: JSONObject()).put("movie_data", movieData)
    }

    /** {"seasons":[],"info":{…},"episodes":{"1":[…],"2":[…]}}; an unknown series gets empty arrays. */
    private fun seriesInfo(id: String): JSONObject {
        val series = row("series", "series_id", id) ?: return JSONObject().put("info", JSONArray()).put("episodes", JSONArray())
        val episodes = data.getJSONObject("series_episodes").optJSONObject(id) ?: JSONObject()
        return JSONObject().put("seasons", JSONArray()).put("info", series).put("episodes", episodes)
    }

    private fun reply(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }
}
