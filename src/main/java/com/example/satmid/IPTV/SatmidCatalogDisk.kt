/*
 * Downloads catalogue JSON responses into hashed files under the app cache, reuses each copy for
 * six hours, and hands it to parsers, index builders and a search scan. Each public reader takes
 * the gate, moves to the IO dispatcher and calls file(), which returns a fresh cached copy or
 * tries each failover endpoint in turn. A download replaces the cached copy only after it is
 * checked to be one complete JSON array. initialize must run before any reader, and invalidate
 * wipes this cache and the related stores under the same gate.
 */
package com.example.satmid.IPTV

import android.app.ActivityManager
import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.JsonReader
import android.util.JsonToken
import android.util.Log
import coil.Coil
import coil.ImageLoader
import coil.memory.MemoryCache
import java.io.BufferedReader
import java.io.File
import java.io.FilterReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal object SatmidCatalogDisk {
    /**
     * Freshness window of 6 × 60 × 60 × 1000 = 21,600,000 ms.
     */
    private const val TTL_MS = 6L * 60L * 60L * 1000L
    /**
     * Budget for all cached .json files together, enforced by prune after each successful
     * download.
     */
    private const val MAX_DISK_BYTES = 384L * 1024L * 1024L
    /**
     * Per-download cap; a larger body is abandoned and the next candidate is tried.
     */
    private const val MAX_RESPONSE_BYTES = 128L * 1024L * 1024L
    /**
     * Held around every call to file(), so two callers never write the same .part file or rename
     * over each other.
     */
    private val gate = Mutex()
    /**
     * Stays null until initialize runs; while it is null, file() throws IOException.
     */
    private var directory: File? = null

    fun initialize(context: Context) {
        // Later calls return here, so the Coil loader and the other stores are configured only
        // once.
        if (directory != null) return
        directory = File(context.cacheDir, "satmid_catalog_v3").also { it.mkdirs() }
        SatmidQualityIndex.initialize(context)
        SatmidDetailsDisk.initialize(context)
        SatmidPreparedArtwork.initialize(context)
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // A low-RAM device or a memoryClass of 192 or less gets 8 MiB of image memory cache, and
        // 256 gets 16 MiB; a missing ActivityManager counts as 128, which gives 8 MiB.
        val bytes = if (activityManager?.isLowRamDevice == true || (activityManager?.memoryClass ?: 128) <= 192) 8 * 1024 * 1024 else 16 * 1024 * 1024
        Coil.setImageLoader(ImageLoader.Builder(context.applicationContext).memoryCache { MemoryCache.Builder(context.applicationContext).maxSizeBytes(bytes).build() }.crossfade(false).build())
    }

    private fun key(address: String): String {
        val uri = Uri.parse(address)
        // Scheme and host are left out of the key, so addresses that differ only by host share one
        // file whenever satmidServerFamily() returns the same value.
        val scope = "${satmidServerFamily()}|${uri.path}|${uri.encodedQuery}"
        // Each digest byte is masked to 0..255 and printed as two hex digits, which gives a
        // 64-character name.
        return MessageDigest.getInstance("SHA-256").digest(scope.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * Deletes the oldest files first until the total fits the budget and never deletes keep.
     * Example: a 300 MiB old file and a 100 MiB keep file total 400 MiB, so the old one goes and
     * the total drops to 100 MiB.
     */
    private fun prune(keep: File) {
        val files = directory?.listFiles()?.filter { it.extension == "json" }.orEmpty()
        var total = files.sumOf { it.length() }
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= MAX_DISK_BYTES) break
            if (file == keep) continue
            val size = file.length()
            if (file.delete()) {
                total -= size
                // The .idx5 sidecar and its index entry are dropped only when SatmidPreparedIndex
                // no longer retains the deleted file.
                if (!SatmidPreparedIndex.retains(file)) {
                    File(file.parentFile, "${file.name}.idx5").delete()
                    SatmidPreparedIndex.forget(file)
                }
            }
        }
    }

    private suspend fun file(address: String): File {
        val root = directory ?: throw IOException("Catalogue non initialisé")
        val destination = File(root, "${key(address)}.json")
        // A modification time in the future gives a negative age, which falls outside 0..TTL_MS
        // and forces a fresh download.
        if (destination.isFile && System.currentTimeMillis() - destination.lastModified() in 0..TTL_MS) return destination
        val owner = currentCoroutineContext()
        // Candidates are tried in order, and the return inside this inline lambda leaves file() on
        // the first valid download.
        buildApiFailoverCandidates(address).forEach { (baseUrl, endpoint) ->
            owner.ensureActive()
            var connection: HttpURLConnection? = null
            // Each attempt writes to this .part file, and the finally block deletes it, so
            // destination changes only through the rename.
            val temporary = File(root, "${destination.name}.part")
            try {
                connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 60_000
                    readTimeout = 60_000
                    setRequestProperty("User-Agent", "SATMID Android")
                    setRequestProperty("Accept", "application/json")
                    instanceFollowRedirects = true
                }
                if (connection.responseCode !in 200..299) throw IOException("Catalogue indisponible")
                var transferred = 0L
                // Wall-clock limit for the whole body, separate from the 60-second limit per read.
                // It is checked only between reads, so a blocked read can run past it.
                val deadline = SystemClock.elapsedRealtime() + 90_000L
                connection.inputStream.use { input -> temporary.outputStream().buffered(32_768).use { output ->
                    val buffer = ByteArray(32_768)
                    while (true) {
                        owner.ensureActive()
                        if (SystemClock.elapsedRealtime() > deadline) throw IOException("Le serveur met trop de temps à répondre")
                        val read = input.read(buffer)
                        if (read < 0) break
                        transferred += read
                        // Checked before the write, so the partial file never grows past the cap.
                        if (transferred > MAX_RESPONSE_BYTES) throw IOException("Catalogue trop volumineux")
                        output.write(buffer, 0, read)
                    }
                } }
                // The download must be one complete JSON array before it replaces the cached copy.
                JsonReader(temporary.inputStream().bufferedReader()).use { reader -> reader.beginArray(); while (reader.hasNext()) { owner.ensureActive(); reader.skipValue() }; reader.endArray(); if (reader.peek() != JsonToken.END_DOCUMENT) throw IOException("Réponse invalide") }
                owner.ensureActive()
                if (!temporary.renameTo(destination)) throw IOException("Stockage indisponible")
                // Only candidates that carry a base URL promote their server.
                if (!baseUrl.isNullOrBlank()) promoteXtreamServer(baseUrl)
                prune(destination)
                return destination
            } catch (exception: CancellationException) { throw exception } catch (exception: Exception) { Log.w("CatalogRecovery", "stage=download failure=${exception.javaClass.simpleName}") } finally {
                connection?.disconnect(); temporary.delete()
            }
        }
        // When every candidate fails, a stale but non-empty previous copy is still served.
        if (destination.isFile && destination.length() > 0L) {
            owner.ensureActive()
            Log.w("CatalogRecovery", "stage=download failure=using_previous_cache")
            return destination
        }
        throw IOException("Impossible de préparer le catalogue. Vérifiez la connexion.")
    }

    /**
     * Runs under the gate, so it cannot delete files while a download or a parse is using them.
     */
    suspend fun invalidate() {
        gate.withLock { withContext(Dispatchers.IO) {
            SatmidPreparedIndex.clear()
            SatmidQualityIndex.clear()
            SatmidLiveQualityMemory.clear()
            SatmidDetailsDisk.clear()
            SatmidPreparedArtwork.clear()
            directory?.listFiles()?.forEach { it.delete() }
        } }
    }

    suspend fun warm(address: String) {
        // Only the three known actions build a prepared index; any other action just ensures the
        // file is downloaded.
        gate.withLock { withContext(Dispatchers.IO) { val raw = file(address); val owner = currentCoroutineContext(); when (Uri.parse(address).getQueryParameter("action")) {
            "get_live_streams" -> SatmidPreparedIndex.open(raw, "live", { LiveChannel(it.id, it.name, it.extension, it.poster, it.archive, it.days, it.epg) }) { owner.ensureActive() }
            "get_vod_streams" -> SatmidPreparedIndex.open(raw, "movie", { MovieItem(it.id, it.name, it.extension, it.poster, it.added, it.rating) }) { owner.ensureActive() }
            "get_series" -> SatmidPreparedIndex.open(raw, "series", { SeriesItem(it.id, it.name, it.poster, it.added, it.rating) }) { owner.ensureActive() }
            else -> Unit
        }; Unit } }
    }

    suspend fun <T> indexed(address: String, kind: String, mapper: (SatmidIndexRow) -> T): List<T> = gate.withLock { withContext(Dispatchers.IO) { val owner = currentCoroutineContext(); val raw = file(address); SatmidPreparedIndex.open(raw, kind, mapper) { owner.ensureActive() } } }

    suspend fun <T> read(address: String, parser: (JsonReader) -> List<T>): List<T> = gate.withLock { withContext(Dispatchers.IO) {
        val raw = file(address)
        val owner = currentCoroutineContext()
        // Checking cancellation on every read lets a long parse stop soon after its caller is
        // cancelled.
        val reader = object : FilterReader(BufferedReader(InputStreamReader(raw.inputStream(), Charsets.UTF_8), 8_192)) {
            override fun read(buffer: CharArray, offset: Int, length: Int): Int { owner.ensureActive(); return super.read(buffer, offset, length) }
            override fun read(): Int { owner.ensureActive(); return super.read() }
        }
        JsonReader(reader).use(parser) } }

    data class Hit(val id: Int, val name: String, val extension: String, val poster: String, val hasArchive: Boolean, val archiveDays: Int, val epgId: String)
    /**
     * Scans in file order and stops at 40 hits. Rows whose caller-named id field is missing,
     * non-numeric or 0 or less are skipped. The name match ignores case, so an empty term matches
     * every row. A blank or "null" extension becomes "ts" for live and "mp4" otherwise, and the
     * poster comes from stream_icon, or from cover when the icon is blank.
     */
    suspend fun search(address: String, term: String, idField: String, kind: String): List<Hit> = gate.withLock { withContext(Dispatchers.IO) { val raw = file(address); JsonReader(raw.inputStream().bufferedReader()).use { reader -> val results = ArrayList<Hit>(); reader.beginArray(); while (reader.hasNext() && results.size < 40) { currentCoroutineContext().ensureActive(); var id = 0; var name = ""; var ext = ""; var icon = ""; var cover = ""; var archive = false; var days = 0; var epg = ""; reader.beginObject(); while (reader.hasNext()) when (reader.nextName()) { idField -> id = reader.readSatmidScalar().toIntOrNull() ?: 0; "name" -> name = reader.readSatmidScalar(); "container_extension" -> ext = reader.readSatmidScalar(); "stream_icon" -> icon = reader.readSatmidScalar(); "cover" -> cover = reader.readSatmidScalar(); "tv_archive" -> archive = reader.readSatmidScalar() == "1"; "tv_archive_duration" -> days = reader.readSatmidScalar().toIntOrNull() ?: 0; "epg_channel_id" -> epg = reader.readSatmidScalar(); else -> reader.skipValue() }; reader.endObject(); if (id > 0 && name.contains(term, true)) results += Hit(id, name, ext.takeUnless { it.isBlank() || it.equals("null", true) } ?: (if (kind == "live") "ts" else "mp4"), normalizeImageUrl(firstNonBlank(icon, cover)), archive, days, epg) }; results } } }
}
