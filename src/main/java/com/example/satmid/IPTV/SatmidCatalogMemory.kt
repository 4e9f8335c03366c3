/*
 * Keeps one in-memory catalog of live channels, EPG entries, movies and series, each with its
 * categories, per-category lists and details. ensureSession ties the catalog to a key built from
 * the server set and the user. When that key changes it empties every list and map, so it must be
 * called before the caches are read or filled.
 */
package com.example.satmid.IPTV

internal object SatmidCatalogMemory {
  var sessionKey: String = ""

  var liveCategories: List<Category> = emptyList()
  val liveChannelsByCategory: MutableMap<String, List<LiveChannel>> = mutableMapOf()
  var allLiveChannels: List<LiveChannel> = emptyList()
  val epgByChannel: MutableMap<Int, List<EpgEntry>> = mutableMapOf()

  var movieCategories: List<Category> = emptyList()
  val moviesByCategory: MutableMap<String, List<MovieItem>> = mutableMapOf()
  var allMovies: List<MovieItem> = emptyList()
  val movieDetailsById: MutableMap<Int, MovieDetails> = mutableMapOf()

  var seriesCategories: List<Category> = emptyList()
  val seriesByCategory: MutableMap<String, List<SeriesItem>> = mutableMapOf()
  var allSeries: List<SeriesItem> = emptyList()
  val seriesDetailsById: MutableMap<Int, SeriesDetails> = mutableMapOf()

  @Synchronized
  fun ensureSession(server: String, user: String) {
    // The cache key covers the whole normalized set of active servers plus the
    // given server, not only the selected host, so switching between those
    // hosts keeps the cached data for the same user.
    val normalizedFamily = (listOf(server) + ACTIVE_SERVER_URLS)
        .map { normalizeServerUrl(it).lowercase() }
        .filter { it.isNotBlank() }
        .distinct()
        .sorted()
        .joinToString("|")
    // For example, if the servers normalize to b.tv and a.tv and the user is " bob ", the key is
    // a.tv|b.tv|bob.
    val key = "$normalizedFamily|${user.trim()}"
    // A repeat call for the same user and server set keeps the existing caches.
    if (sessionKey == key) return
    sessionKey = key
    liveCategories = emptyList()
    liveChannelsByCategory.clear()
    allLiveChannels = emptyList()
    epgByChannel.clear()
    movieCategories = emptyList()
    moviesByCategory.clear()
    allMovies = emptyList()
    movieDetailsById.clear()
    seriesCategories = emptyList()
    seriesByCategory.clear()
    allSeries = emptyList()
    seriesDetailsById.clear()
  }
}
