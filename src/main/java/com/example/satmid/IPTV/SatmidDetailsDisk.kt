/*
 * Caches JSON detail responses on disk under a SHA-256 key built from satmidServerFamily() plus
 * the request's encoded path and query, and calls api only on a miss. get fails at checkNotNull
 * until initialize has run. A striped mutex serializes work per key, and clear shares the
 * maintenance monitor with the final write, so a clear during a fetch makes that fetch discard its
 * result.
 */
package com.example.satmid.IPTV

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object SatmidDetailsDisk {
    /**
     * Keys map onto eight mutexes, so two keys can share a lock, but the same key is never read or
     * written concurrently.
     */
    private val locks = Array(8) { Mutex() }
    private val maintenance = Any()
    /**
     * Raised by clear; a fetch that began under an older value refuses to write.
     */
    private var generation = 0L
    private var directory: File? = null
    private var legacyDirectory: File? = null

    fun initialize(context: Context) {
        directory = File(context.filesDir, "satmid_details_v2").apply { mkdirs() }
        legacyDirectory = File(context.cacheDir, "satmid_details_v1")
    }

    fun clear() {
        synchronized(maintenance) {
            generation += 1
            directory?.listFiles()?.forEach { it.delete() }
            legacyDirectory?.listFiles()?.forEach { it.delete() }
        }
    }

    suspend fun get(address: String): JSONObject = withContext(Dispatchers.IO) {
        val parsed = Uri.parse(address)
        val action = parsed.getQueryParameter("action").orEmpty()
        val key = MessageDigest.getInstance("SHA-256")
            .digest("${satmidServerFamily()}|${parsed.encodedPath}?${parsed.encodedQuery}".toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        // mod keeps the index in 0..7 even when hashCode is negative.
        val lock = locks[(key.hashCode().mod(locks.size))]
        lock.withLock {
            val start = SystemClock.elapsedRealtime()
            val startedGeneration = synchronized(maintenance) { generation }
            val target = checkNotNull(directory) { "Préparation : stockage non initialisé." }
            val file = File(target, "$key.json")
            val legacy = legacyDirectory?.let { File(it, "$key.json") }
            // Old entries under 8 MiB are copied once into the new directory; a failed copy is
            // ignored and the lookup falls through to a fetch.
            if (!file.isFile && legacy?.isFile == true && legacy.length() <= 8L * 1024 * 1024) {
                runCatching { legacy.copyTo(file, overwrite = false) }
            }
            if (file.isFile && file.length() <= 8L * 1024 * 1024) {
                // A cached file that fails to parse or validate counts as a miss and is fetched
                // again.
                runCatching { validate(action, file.readText()) }.getOrNull()?.let {
                    Log.i("SatmidDetailsTiming", "CACHE_HIT action=$action elapsedMs=${SystemClock.elapsedRealtime() - start}")
                    return@withContext it
                }
            }
            Log.i("SatmidDetailsTiming", "FETCH action=$action")
            val raw = api(address)
            // Stops here if the caller was cancelled during the network call, before anything is
            // written.
            currentCoroutineContext().ensureActive()
            val parsedObject = validate(action, raw)
            val bytes = raw.toByteArray().also {
                if (it.size > 8L * 1024 * 1024) throw IOException("Préparation : fiche trop volumineuse pour ce stockage.")
            }
            synchronized(maintenance) {
                if (generation != startedGeneration) throw CancellationException("Préparation invalidée")
                val usable = target.usableSpace
                // Keeps 64 MiB of headroom, so a 1 MiB entry needs at least 65 MiB free.
                if (usable < bytes.size + 64L * 1024 * 1024) {
                    throw IOException("Préparation : espace disponible insuffisant sur cet appareil.")
                }
                // Writing a temporary file and then renaming it means readers never see a partial
                // file; after a successful rename the delete finds nothing to remove.
                val temporary = File("${file.path}.tmp")
                try {
                    temporary.writeBytes(bytes)
                    if (!temporary.renameTo(file)) error("Préparation : impossible d’enregistrer une fiche.")
                } finally {
                    temporary.delete()
                }
            }
            Log.i("SatmidDetailsTiming", "READY action=$action elapsedMs=${SystemClock.elapsedRealtime() - start}")
            parsedObject
        }
    }

    /**
     * Series requests need an "episodes" object; any other action needs "info" or "movie_data".
     */
    private fun validate(action: String, raw: String): JSONObject = JSONObject(raw).also {
        val hasRequiredSection = if (action == "get_series_info") {
            it.optJSONObject("episodes") != null
        } else {
            it.optJSONObject("info") != null || it.optJSONObject("movie_data") != null
        }
        if (!hasRequiredSection) throw IOException("Informations indisponibles. Réessayez.")
    }
}
