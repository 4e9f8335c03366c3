/*
 * Prefetches details and artwork for up to eight movies starting at the first visible grid
 * position, but only after scrolling stops. Each movie's details are fetched, cached on the main
 * thread, then used to warm poster and backdrop images.
 */
package com.example.satmid.IPTV

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private suspend fun prefetchVisibleMoviesSoon(
    state: Pair<Boolean, Int>,
    context: Context,
    username: String,
    password: String,
    visibleMoviesState: MutableState<List<MovieItem>>
) {
    val (scrolling, firstVisible) = state
    // A scroll in progress, an empty list or a television device skips prefetching entirely.
    if (scrolling || visibleMoviesState.value.isEmpty() || isTelevisionDevice(context)) return
    // The half-second pause lets cancellation stop the work if scrolling resumes.
    delay(500)
    // Caps the range at the list end. For example, firstVisible 20 with 25 items covers indices 20
    // through 24.
    val end = (firstVisible + 8).coerceAtMost(visibleMoviesState.value.size)
    for (index in firstVisible until end) {
        currentCoroutineContext().ensureActive()
        try {
            val movie = withContext(Dispatchers.IO) { visibleMoviesState.value[index] }
            val details = getMovieDetails(username, password, movie)
            withContext(Dispatchers.Main) { cacheMovieDetails(movie.id, details) }
            SatmidPreparedArtwork.warm(context, details.poster, width = 240, height = 360)
            SatmidPreparedArtwork.warm(context, details.backdrop, width = 1280, height = 720)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine actually stops instead of the catch below
            // swallowing it.
            throw e
        } catch (e: Exception) {
            // A failure for one item is ignored and prefetching moves on to the next.
        }
    }
}
