/*
 * Reads each movie in the window on the IO dispatcher, fetches its details, caches them on the
 * main thread, then warms poster and backdrop artwork; television devices skip the pass.
 */
package com.example.satmid.IPTV

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

// Once scrolling has stopped, preloads details and artwork for up to 8 movies from the first visible one.
internal suspend fun prefetchVisibleMovies(
    pair: Pair<Boolean, Int>,
    context: Context,
    username: String,
    password: String,
    visible: MutableState<List<MovieItem>>
) {
    val (scrolling, start) = pair
    if (!scrolling && visible.value.isNotEmpty() && !isTelevisionDevice(context)) {
        delay(1_500L)
        // The size is read after the delay, so start 5 with 10 items gives indices 5 to 9.
        val end = minOf(start + 8, visible.value.size)
        for (index in start until end) {
            // Stops between items once the calling coroutine is cancelled.
            coroutineContext.ensureActive()
            try {
                val movie = withContext(Dispatchers.IO) {
                    visibleItemAt(index, visible)
                }
                val details = getMovieDetails(username, password, movie)
                withContext(Dispatchers.Main) {
                    cacheDetails(movie, details)
                }
                SatmidPreparedArtwork.warm(context, details.poster, 240, 360)
                SatmidPreparedArtwork.warm(context, details.backdrop, 1280, 720)
            } catch (error: CancellationException) {
                // Rethrown so the generic catch below does not swallow cancellation and keep
                // looping.
                throw error
            } catch (ignored: Exception) {
                // A movie that fails to prefetch is skipped.
            }
        }
    }
}
