package com.example.satmid.IPTV

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The catalog server's address for one action. Every request is built this one way (the form
 * SatmidQualityIndex uses), so one cached download serves every reader of the same action.
 */
private fun playerApi(username: String, password: String, action: String): String =
    "$SERVER_URL/player_api.php?username=${enc(username)}&password=${enc(password)}&action=$action"

/**
 * The categories of one section (category_id, category_name), in the server's order.
 */
internal suspend fun getCategories(username: String, password: String, type: CategoryType): List<Category> {
    val action = when (type) {
        CategoryType.LIVE -> "get_live_categories"
        CategoryType.MOVIE -> "get_vod_categories"
        CategoryType.SERIES -> "get_series_categories"
    }
    return SatmidCatalogDisk.read(playerApi(username, password, action)) { reader ->
        val categories = ArrayList<Category>()
        reader.beginArray()
        while (reader.hasNext()) {
            var id = ""
            var name = ""
            reader.beginObject()
            while (reader.hasNext()) {
                when (reader.nextName()) {
                    "category_id" -> id = readSatmidScalar(reader)
                    "category_name" -> name = readSatmidScalar(reader)
                    else -> reader.skipValue()
                }
            }
            reader.endObject()
            categories += Category(id, name)
        }
        reader.endArray()
        categories
    }
}

// The mappers are the ones SatmidCatalogDisk.warm uses: the prepared index keeps the list of the
// first opener, so both must build the same items.
private suspend fun allLive(username: String, password: String): SatmidIndexedList<LiveChannel> =
    SatmidCatalogDisk.indexed(playerApi(username, password, "get_live_streams"), "live") {
        LiveChannel(it.id, it.name, it.extension, it.poster, it.archive, it.days, it.epg)
    } as SatmidIndexedList<LiveChannel>

private suspend fun allMovies(username: String, password: String): SatmidIndexedList<MovieItem> =
    SatmidCatalogDisk.indexed(playerApi(username, password, "get_vod_streams"), "movie") {
        MovieItem(it.id, it.name, it.extension, it.poster, it.added, it.rating)
    } as SatmidIndexedList<MovieItem>

private suspend fun allSeries(username: String, password: String): SatmidIndexedList<SeriesItem> =
    SatmidCatalogDisk.indexed(playerApi(username, password, "get_series"), "series") {
        SeriesItem(it.id, it.name, it.poster, it.added, it.rating)
    } as SatmidIndexedList<SeriesItem>

/** Every live channel, as an indexed list. */
internal suspend fun getAllLiveChannels(username: String, password: String): List<LiveChannel> = allLive(username, password)

/** Every movie, as an indexed list. */
internal suspend fun getAllMovies(username: String, password: String): List<MovieItem> = allMovies(username, password)

/** Every series, as an indexed list. */
internal suspend fun getAllSeries(username: String, password: String): List<SeriesItem> = allSeries(username, password)

/**
 * The live channels of one category; empty when it has none. Like the two below, the category is
 * read on the IO pool.
 */
internal suspend fun getLiveChannels(username: String, password: String, categoryId: String): List<LiveChannel> =
    withContext(Dispatchers.IO) { allLive(username, password).category(categoryId) } ?: emptyList()

/** The movies of one category; empty when it has none. */
internal suspend fun getMovies(username: String, password: String, categoryId: String): List<MovieItem> =
    withContext(Dispatchers.IO) { allMovies(username, password).category(categoryId) } ?: emptyList()

/** The series of one category; empty when it has none. */
internal suspend fun getSeries(username: String, password: String, categoryId: String): List<SeriesItem> =
    withContext(Dispatchers.IO) { allSeries(username, password).category(categoryId) } ?: emptyList()

/**
 * The first image of a backdrop_path, which servers send as an array or as one text.
 */
private fun JSONObject.backdrop(): String {
    val paths = optJSONArray("backdrop_path") ?: return optString("backdrop_path")
    return (0 until paths.length()).map(paths::optString).firstOrNull { firstNonBlank(it).isNotEmpty() }.orEmpty()
}

/**
 * A movie's details (get_vod_info), cached on disk by SatmidDetailsDisk; list values fill what
 * the server leaves out.
 */
internal suspend fun getMovieDetails(username: String, password: String, movie: MovieItem): MovieDetails {
    val root = SatmidDetailsDisk.get(playerApi(username, password, "get_vod_info&vod_id=${movie.id}"))
    val info = root.optJSONObject("info") ?: JSONObject()
    val data = root.optJSONObject("movie_data") ?: JSONObject()
    return MovieDetails(
        id = movie.id,
        name = firstNonBlank(data.optString("name"), info.optString("name"), movie.name),
        extension = firstNonBlank(data.optString("container_extension"), movie.extension),
        poster = normalizeImageUrl(firstNonBlank(info.optString("movie_image"), info.optString("cover_big"), movie.poster)),
        backdrop = normalizeImageUrl(firstNonBlank(info.backdrop())),
        plot = firstNonBlank(info.optString("plot"), info.optString("description")),
        genre = firstNonBlank(info.optString("genre")),
        releaseDate = firstNonBlank(info.optString("releasedate"), info.optString("release_date")),
        rating = firstNonBlank(info.optString("rating")),
        cast = firstNonBlank(info.optString("cast"), info.optString("actors")),
        director = firstNonBlank(info.optString("director")),
        trailer = firstNonBlank(info.optString("youtube_trailer"), info.optString("trailer")),
        duration = firstNonBlank(info.optString("duration"), info.optString("episode_run_time")),
    )
}

/**
 * A series' details (get_series_info), cached on disk by SatmidDetailsDisk. The seasons are the
 * numeric keys of "episodes", in season-number order.
 */
internal suspend fun getSeriesDetails(username: String, password: String, series: SeriesItem): SeriesDetails {
    val root = SatmidDetailsDisk.get(playerApi(username, password, "get_series_info&series_id=${series.id}"))
    val info = root.optJSONObject("info") ?: JSONObject()
    val episodes = root.optJSONObject("episodes") ?: JSONObject()
    val seasons = episodes.keys().asSequence()
        .mapNotNull { it.trim().toIntOrNull() }
        .distinct()
        .map { SeasonItem(it, "Saison $it") }
        .sortedWith(SeasonNumberComparator<SeasonItem>())
        .toList()
    return SeriesDetails(
        id = series.id,
        name = firstNonBlank(info.optString("name"), series.name),
        poster = normalizeImageUrl(firstNonBlank(info.optString("cover"), series.poster)),
        backdrop = normalizeImageUrl(firstNonBlank(info.backdrop())),
        plot = firstNonBlank(info.optString("plot"), info.optString("description")),
        genre = firstNonBlank(info.optString("genre")),
        releaseDate = firstNonBlank(info.optString("releaseDate"), info.optString("releasedate"), info.optString("release_date")),
        rating = firstNonBlank(info.optString("rating")),
        cast = firstNonBlank(info.optString("cast"), info.optString("actors")),
        director = firstNonBlank(info.optString("director")),
        trailer = firstNonBlank(info.optString("youtube_trailer"), info.optString("trailer")),
        seasons = seasons,
    )
}

/** Remembers a movie's details for this session. */
internal fun cacheMovieDetails(id: Int, details: MovieDetails) {
    SatmidCatalogMemory.movieDetailsById[id] = details
}

/** Remembers a series' details for this session. */
internal fun cacheSeriesDetails(id: Int, details: SeriesDetails) {
    SatmidCatalogMemory.seriesDetailsById[id] = details
}
