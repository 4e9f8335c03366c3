package com.example.satmid.IPTV

import android.util.Log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Base address of the catalog server in use ("http://host:port", no trailing '/'). Set by
 * refreshActivation; a server that answers is promoted to it by [promoteXtreamServer].
 */
@Volatile
internal var SERVER_URL: String = ""

/**
 * Every catalog server of the activation config, in its order. Set by refreshActivation.
 */
@Volatile
internal var ACTIVE_SERVER_URLS: List<String> = emptyList()

/**
 * Trimmed, without trailing '/', with "http://" added when the text names no scheme; blank stays "".
 */
internal fun normalizeServerUrl(url: String): String {
    val trimmed = url.trim()
    if (trimmed.isEmpty()) return ""
    val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
    return withScheme.trimEnd('/')
}

/**
 * The server family: the same normalized, lower-cased, sorted and '|'-joined set that
 * SatmidCatalogMemory.ensureSession builds, here from [SERVER_URL] and [ACTIVE_SERVER_URLS]. Cache
 * keys use it, so every mirror of one family shares its cached files.
 */
internal fun satmidServerFamily(): String =
    (listOf(SERVER_URL) + ACTIVE_SERVER_URLS)
        .map { normalizeServerUrl(it).lowercase() }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()
        .joinToString("|")

/**
 * The known servers, normalized: the current one first, then those of the activation config.
 */
private fun knownServers(): List<String> =
    (listOf(SERVER_URL) + ACTIVE_SERVER_URLS)
        .map(::normalizeServerUrl)
        .filter { it.isNotBlank() }
        .distinctBy { it.lowercase() }

/**
 * The known server this address lies under (its text starts with the server, followed by the end,
 * '/', '?' or '#'), else null. The longest such server wins.
 */
internal fun String.serverBaseForAddress(): String? =
    knownServers().filter { server ->
        startsWith(server, ignoreCase = true) && (length == server.length || this[server.length] in "/?#")
    }.maxByOrNull { it.length }

/**
 * For an address under a known server: one (server, address moved onto that server) pair per known
 * server, the current one first. Any other address gives the single pair `null to address`.
 */
internal fun buildApiFailoverCandidates(address: String): List<Pair<String?, String>> {
    val base = address.serverBaseForAddress() ?: return listOf(null to address)
    val rest = address.substring(base.length)
    return knownServers().map { server -> server to server + rest }
}

/**
 * A server that answered becomes the current one.
 */
internal fun promoteXtreamServer(baseUrl: String) {
    val normalized = normalizeServerUrl(baseUrl)
    if (normalized.isNotBlank()) SERVER_URL = normalized
}

/**
 * URL-encodes a query value (UTF-8).
 */
internal fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

/**
 * Blocking GET through [buildApiFailoverCandidates], with the same connection settings as
 * SatmidCatalogDisk: the body text of the first 2xx answer, whose server is then promoted.
 * Throws IOException when no candidate answers.
 */
internal fun api(address: String): String {
    var failure: Exception? = null
    for ((baseUrl, endpoint) in buildApiFailoverCandidates(address)) {
        var connection: HttpURLConnection? = null
        try {
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                connectTimeout = 60_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", "SATMID Android")
                setRequestProperty("Accept", "application/json")
                instanceFollowRedirects = true
            }
            if (connection.responseCode !in 200..299) throw IOException("Serveur indisponible")
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            if (!baseUrl.isNullOrBlank()) promoteXtreamServer(baseUrl)
            return body
        } catch (exception: Exception) {
            failure = exception
            Log.w("ApiRecovery", "stage=request failure=${exception.javaClass.simpleName}")
        } finally {
            connection?.disconnect()
        }
    }
    throw IOException("Informations indisponibles. Vérifiez la connexion.", failure)
}
