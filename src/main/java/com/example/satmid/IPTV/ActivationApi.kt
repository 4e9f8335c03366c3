/*
 * Talks to the activation server for one device. register and check each POST the device id and
 * key as JSON on the IO dispatcher, then turn the JSON reply into an ActivationConfig. Both pass
 * through postJson, which returns the parsed body or throws, and through requiredActivationString
 * for the status. Only check reads playlist details, and only when the device is active, gathering
 * them through the lookup helpers below from a nested config object, the top level and xtream or
 * m3u objects.
 */
package com.example.satmid.IPTV

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object ActivationApi {
    /** The activation server; a setting, so that a local server can stand in for it. */
    @Volatile internal var BASE_URL = "https://config.activation.example"

    /**
     * Records only the activation state; the returned config keeps its default type, servers and
     * credentials.
     */
    suspend fun register(deviceId: String, deviceKey: String): ActivationConfig = withContext(Dispatchers.IO) {
        val json = postJson(
            endpoint = "$BASE_URL/api/register.php",
            payload = JSONObject()
                .put("device_id", deviceId)
                .put("device_key", deviceKey)
        )
        val status = json.requiredActivationString("status")
        // An explicit boolean "active" wins; otherwise the status decides, so status "Active" with
        // no flag gives active = true. A blank expires_at or the text "null" becomes null.
        ActivationConfig(
            active = json.optBoolean("active", status.equals("active", ignoreCase = true)),
            status = status,
            expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" }
        )
    }

    suspend fun check(deviceId: String, deviceKey: String): ActivationConfig = withContext(Dispatchers.IO) {
        val json = postJson(
            endpoint = "$BASE_URL/api/check.php",
            payload = JSONObject()
                .put("device_id", deviceId)
                .put("device_key", deviceKey)
        )
        val status = json.requiredActivationString("status")
        val active = json.optBoolean("active", status.equals("active", ignoreCase = true))
        // An inactive device gets only status and expiry; no server or credential fields are read.
        if (!active) {
            return@withContext ActivationConfig(
                active = false,
                status = status,
                expiresAt = json.optString("expires_at").takeIf { it.isNotBlank() && it != "null" }
            )
        }

        val config = json.optJSONObject("config") ?: JSONObject()
        // Each value is looked up in "config" first, then at the top level, so a nested value
        // overrides a top-level one.
        val type = config.firstJsonString("type", "playlist_type") ?: json.firstJsonString("type", "playlist_type")
        val xtream = json.optJSONObject("xtream") ?: JSONObject()
        val servers = (
            config.jsonArray("servers") +
                config.jsonArray("server_urls") +
                json.jsonArray("servers") +
                json.jsonArray("server_urls") +
                xtream.jsonArray("servers") +
                xtream.jsonArray("server_urls") +
                listOfNotNull(
                    config.firstJsonString("server_url"),
                    config.firstJsonString("server_url_2"),
                    config.firstJsonString("server_url_3"),
                    json.firstJsonString("server_url"),
                    json.firstJsonString("server_url_2"),
                    json.firstJsonString("server_url_3"),
                    xtream.firstJsonString("server_url")
                )
            )
            .map { it.trim().trimEnd('/') }
            .filter { it.isNotBlank() }
            .distinct()
        // Credentials and the m3u link fall back from config to the top level, then to the xtream
        // or m3u object; expires_at has no such third source.
        ActivationConfig(
            active = true,
            status = status,
            type = type,
            servers = servers,
            username = config.firstJsonString("username")
                ?: json.firstJsonString("username")
                ?: json.optJSONObject("xtream")?.optString("username")?.takeIf { it.isNotBlank() && it != "null" },
            password = config.firstJsonString("password")
                ?: json.firstJsonString("password")
                ?: json.optJSONObject("xtream")?.optString("password")?.takeIf { it.isNotBlank() && it != "null" },
            m3uUrl = config.firstJsonString("m3u_url", "m3uUrl")
                ?: json.firstJsonString("m3u_url", "m3uUrl")
                ?: json.optJSONObject("m3u")?.firstJsonString("m3u_url", "url"),
            expiresAt = config.firstJsonString("expires_at") ?: json.firstJsonString("expires_at")
        )
    }

    // A missing status is tolerated only when the response carries a boolean "active" flag.
    private fun JSONObject.requiredActivationString(key: String): String {
        // A non-string status, such as a number, counts as missing here.
        val value = opt(key) as? String
        if (value.isNullOrBlank()) {
            if (has("active") && this.opt("active") is Boolean) {
                // When the key is absent this yields "pending", the same default that
                // ActivationConfig uses.
                return optString(key, "pending")
            }
            throw IOException("Activation response missing $key")
        }
        return value
    }

    private fun JSONObject.firstJsonString(vararg keys: String): String? {
        // optString gives "" for an absent key, so absent, blank and literal "null" values are all
        // skipped and the next key is tried.
        return keys.firstNotNullOfOrNull { key ->
            optString(key).trim().takeIf { it.isNotBlank() && it != "null" }
        }
    }

    private fun JSONObject.jsonArray(key: String): List<String> {
        val array = optJSONArray(key) ?: return emptyList()
        return array.toStringList()
    }

    private fun JSONObject.firstJsonArray(vararg keys: String): List<String> {
        keys.forEach { key ->
            val array = optJSONArray(key) ?: return@forEach
            array.toStringList().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return emptyList()
    }

    /**
     * Entries are trimmed, and blank or "null" ones are dropped, so ["a", " ", "null"] yields
     * ["a"].
     */
    private fun JSONArray.toStringList(): List<String> {
        val result = mutableListOf<String>()
        for (index in 0 until length()) {
            val value = optString(index).trim()
            if (value.isNotBlank() && value != "null") {
                result.add(value)
            }
        }
        return result
    }

    @Throws(IOException::class, JSONException::class)
    private fun postJson(endpoint: String, payload: JSONObject): JSONObject {
        val connection = URL(endpoint).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Connecting and reading each give up after ten seconds, which surfaces as an IOException
        // from the calls below.
        connection.connectTimeout = 10000
        connection.readTimeout = 10000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        try {
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            val statusCode = connection.responseCode
            // Non-2xx replies are read from the error stream, which may be null; in that case the
            // body is empty rather than the read failing.
            val stream = if (statusCode in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (statusCode !in 200..299) {
                // The server's error body goes into the message; callers of register and check see
                // this as IllegalStateException, not IOException.
                throw IllegalStateException("HTTP $statusCode: $body")
            }
            return JSONObject(body)
        } finally {
            // Runs on success and on every throw, so the connection is released either way.
            connection.disconnect()
        }
    }
}
