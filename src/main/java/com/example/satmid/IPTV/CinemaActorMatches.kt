/*
 * Matches an actor's credits against the catalog, running the film search and the series search at
 * the same time on the IO dispatcher, then combines both lists into one CinemaMatches. The series
 * search matches only "tv" credits. It uses the series catalog cached in SatmidCatalogMemory,
 * loading and caching it first if the cache is empty. It also pushes partial matches into found on
 * the main thread while it runs.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

private suspend fun CoroutineScope.cinemaActorMatches(
    credits: List<CinemaCredit>,
    user: String,
    pass: String,
    found: MutableState<CinemaMatches>,
): CinemaMatches {
    val filmsDef = async(Dispatchers.IO) {
        cinemaActorFilms(credits, user, pass, found)
    }
    val seriesDef = async(Dispatchers.IO) {
        val tvCredits = credits.filter { it.kind == "tv" }
        // With no tv credits the series catalog is never loaded or fetched.
        if (tvCredits.isEmpty()) return@async emptyList()
        // Reuse the cached series catalog, loading and caching it when empty.
        val catalog = SatmidCatalogMemory.allSeries.takeIf { it.isNotEmpty() }
            ?: getAllSeries(user, pass).also { SatmidCatalogMemory.allSeries = it }
        CinemaTitleIndex.findMany(
            catalog,
            tvCredits,
            { it.id },
            { it.name },
            // Partial results are published on the main thread as they arrive.
            onProgress = { matches ->
                withContext(Dispatchers.Main) { applyPartialShows(matches, found) }
            },
        )
    }
    // Films are awaited first, but both jobs already run in parallel, so the wait lasts as long as
    // the slower search.
    return CinemaMatches(filmsDef.await(), seriesDef.await())
}
