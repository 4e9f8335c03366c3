/*
 * Keeps card data for recently opened movies and series in shared preferences, one JSON object per
 * kind keyed by item id, so recent rows can be rebuilt without the full catalog. saveMovie and
 * saveSeries merge a card through put and then record its id with saveRecentId. movies and series
 * rebuild cards in the order that loadRecentIds returns. loadMovies and loadSeries do the same
 * work on the IO dispatcher: they first show the stored cards through a main-thread callback, then
 * recover any missing ids from the catalog and store those cards.
 */
package com.example.satmid.IPTV

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal object RecentCards {

    // Parsed card rows per storage key, paired with the raw JSON they were parsed from.
    private val parsedRows = mutableMapOf<String, Pair<String, JSONObject>>()

    /**
     * Movie and series rows are stored under separate keys, each scoped through scopedFavoriteKey.
     */
    private fun key(context: Context, kind: String): String {
        val prefs = context.getSharedPreferences("satmid_session", Context.MODE_PRIVATE)
        return scopedFavoriteKey(prefs, "recent_cards_v1_$kind")
    }

    /**
     * Reuses the cached parse only when the stored string still equals the string it came from.
     * Otherwise it parses again, and unreadable JSON gives an empty object.
     */
    @Synchronized
    private fun rows(context: Context, kind: String): JSONObject {
        val storageKey = key(context, kind)
        val raw = context
            .getSharedPreferences("satmid_session", Context.MODE_PRIVATE)
            .getString(storageKey, "{}") ?: ""
        val cached = parsedRows[storageKey]
        return cached?.takeIf { it.first == raw }?.second ?: runCatching { JSONObject(raw) }.getOrDefault(JSONObject()).also {
            // Once 8 keys are cached, the whole cache is dropped instead of evicting a single
            // entry.
            if (parsedRows.size >= 8) parsedRows.clear()
            parsedRows[storageKey] = raw to it
        }
    }

    /**
     * Shares the object's lock with rows, movies and series, so a read-merge-write cannot
     * interleave with another call.
     */
    @Synchronized
    internal fun put(context: Context, kind: String, values: List<JSONObject>) {
        if (values.isEmpty()) return
        val root = rows(context, kind)
        // This mutates the cached object in place. A repeated id overwrites the earlier row, and
        // an item without an integer "id" throws.
        values.forEach { item -> root.put(item.getInt("id").toString(), item) }
        val storageKey = key(context, kind)
        val raw = root.toString()
        // Caching the serialized string lets the next rows call match it. apply updates the
        // in-memory preferences at once, so the raw string read back is equal.
        parsedRows[storageKey] = raw to root
        context
            .getSharedPreferences("satmid_session", Context.MODE_PRIVATE)
            .edit()
            .putString(storageKey, raw)
            .apply()
    }

    fun saveMovie(context: Context, item: MovieItem) {
        put(context, "movie", listOf(JSONObject()
            .put("id", item.id)
            .put("name", item.name)
            .put("extension", item.extension)
            .put("poster", item.poster)
            .put("added", item.added)
            .put("rating", item.rating)))
        // The card is written before its id, so a recent id always has a row when this path runs.
        saveRecentId(context, "movie", item.id)
    }

    fun saveSeries(context: Context, item: SeriesItem) {
        put(context, "series", listOf(JSONObject()
            .put("id", item.id)
            .put("name", item.name)
            .put("poster", item.poster)
            .put("added", item.added)
            .put("rating", item.rating)))
        saveRecentId(context, "series", item.id)
    }

    @Synchronized
    fun movies(context: Context): List<MovieItem> {
        val values = rows(context, "movie")
        // Ids with no stored row are skipped. Missing fields fall back to empty strings, 0 for
        // added and 0.0 for rating.
        return loadRecentIds(context, "movie").mapNotNull { id ->
            values.optJSONObject(id.toString())?.let { item ->
                MovieItem(
                    id,
                    item.optString("name"),
                    item.optString("extension"),
                    item.optString("poster"),
                    item.optLong("added"),
                    item.optDouble("rating", 0.0)
                )
            }
        }
    }

    @Synchronized
    fun series(context: Context): List<SeriesItem> {
        val values = rows(context, "series")
        return loadRecentIds(context, "series").mapNotNull { id ->
            values.optJSONObject(id.toString())?.let { item ->
                SeriesItem(
                    id,
                    item.optString("name"),
                    item.optString("poster"),
                    item.optLong("added"),
                    item.optDouble("rating", 0.0)
                )
            }
        }
    }

    suspend fun loadMovies(
        context: Context,
        user: String,
        pass: String,
        onSaved: (List<MovieItem>) -> Unit
    ): List<MovieItem> = withContext(Dispatchers.IO) {
        val ids = loadRecentIds(context, "movie")
        if (ids.isEmpty()) return@withContext emptyList()

        val saved = movies(context)
        // Stored cards reach the UI before any catalog lookup or fetch runs.
        if (saved.isNotEmpty()) withContext(Dispatchers.Main) { onSaved(saved) }

        // For example, if the recent ids are [5, 3, 9] and cards exist for 5 and 9, then only 3 is
        // missing.
        val missingIds = ids.toSet() - saved.map { it.id }.toSet()
        if (missingIds.isEmpty()) return@withContext saved

        // Prefer the in-memory catalog; otherwise fetch it and remember a non-empty result.
        val movies = SatmidCatalogMemory.allMovies.takeIf { it.isNotEmpty() }
            ?: getAllMovies(user, pass).also { if (it.isNotEmpty()) SatmidCatalogMemory.allMovies = it }
        // Ids that the catalog lacks stay missing and are left out of the result.
        val recovered = satmidSelectIds(movies, missingIds) { it.id }.toList()
        put(context, "movie", recovered.map { item ->
            JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("extension", item.extension)
                .put("poster", item.poster)
                .put("added", item.added)
                .put("rating", item.rating)
        })

        // This restores the recent-id order. For the example above, saved 5 and 9 plus recovered 3
        // give [5, 3, 9].
        val loadedById = (saved + recovered).associateBy { it.id }
        ids.mapNotNull(loadedById::get)
    }

    /**
     * Mirrors loadMovies for series, without the extension field.
     */
    suspend fun loadSeries(
        context: Context,
        user: String,
        pass: String,
        onSaved: (List<SeriesItem>) -> Unit
    ): List<SeriesItem> = withContext(Dispatchers.IO) {
        val ids = loadRecentIds(context, "series")
        if (ids.isEmpty()) return@withContext emptyList()

        val saved = series(context)
        if (saved.isNotEmpty()) withContext(Dispatchers.Main) { onSaved(saved) }

        val missingIds = ids.toSet() - saved.map { it.id }.toSet()
        if (missingIds.isEmpty()) return@withContext saved

        // Prefer the in-memory catalog; otherwise fetch it and remember a non-empty result.
        val items = SatmidCatalogMemory.allSeries.takeIf { it.isNotEmpty() }
            ?: getAllSeries(user, pass).also { if (it.isNotEmpty()) SatmidCatalogMemory.allSeries = it }
        val recovered = satmidSelectIds(items, missingIds) { it.id }.toList()
        put(context, "series", recovered.map { item ->
            JSONObject()
                .put("id", item.id)
                .put("name", item.name)
                .put("poster", item.poster)
                .put("added", item.added)
                .put("rating", item.rating)
        })

        // The result follows the recent-id order, and any id found in neither source is dropped.
        val loadedById = (saved + recovered).associateBy { it.id }
        ids.mapNotNull(loadedById::get)
    }
}
