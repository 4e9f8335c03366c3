package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The movie catalog kept in memory, loaded and remembered there when empty. */
private suspend fun cinemaMovieCatalog(user: String, pass: String): List<MovieItem> =
    SatmidCatalogMemory.allMovies.takeIf { it.isNotEmpty() }
        ?: getAllMovies(user, pass).also { SatmidCatalogMemory.allMovies = it }

/** The series catalog kept in memory, loaded and remembered there when empty. */
private suspend fun cinemaSeriesCatalog(user: String, pass: String): List<SeriesItem> =
    SatmidCatalogMemory.allSeries.takeIf { it.isNotEmpty() }
        ?: getAllSeries(user, pass).also { SatmidCatalogMemory.allSeries = it }

/**
 * The catalog entries of one film credit: a "tv" credit is looked up in the series catalog, any
 * other in the movie catalog, by CinemaTitleIndex's title rules; the other list stays empty.
 */
internal suspend fun cinemaFindUncached(user: String, pass: String, credit: CinemaCredit): CinemaMatches {
    if (credit.kind == "tv") {
        val series = CinemaTitleIndex.find(cinemaSeriesCatalog(user, pass), credit, { it.id }, { it.name })
        return CinemaMatches(emptyList(), series)
    }
    val movies = CinemaTitleIndex.find(cinemaMovieCatalog(user, pass), credit, { it.id }, { it.name })
    return CinemaMatches(movies, emptyList())
}

/**
 * The movie half of cinemaActorMatches: the catalog movies of an actor's credits that are not
 * "tv" (those go to the series half). Partial results are published into `found.movies` on the
 * main thread as they arrive. Without such credits the movie catalog is never fetched.
 */
internal suspend fun cinemaActorFilms(
    credits: List<CinemaCredit>,
    user: String,
    pass: String,
    found: MutableState<CinemaMatches>,
): List<MovieItem> {
    val filmCredits = credits.filter { it.kind != "tv" }
    if (filmCredits.isEmpty()) return emptyList()
    return CinemaTitleIndex.findMany(
        cinemaMovieCatalog(user, pass),
        filmCredits,
        { it.id },
        { it.name },
        onProgress = { matches ->
            withContext(Dispatchers.Main) { found.value = found.value.copy(movies = matches) }
        },
    )
}

/** Puts the series found so far into `found.series`; the movies found so far stay. */
internal fun applyPartialShows(matches: List<SeriesItem>, found: MutableState<CinemaMatches>) {
    found.value = found.value.copy(series = matches)
}
