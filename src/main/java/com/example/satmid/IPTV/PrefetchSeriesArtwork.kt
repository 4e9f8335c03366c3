/*
 * Once scrolling stops, loads series details for up to eight visible items from the given index,
 * caches each on the main thread and warms its poster and backdrop images. Cancellation stops the
 * loop between items.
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

internal suspend fun prefetchSeriesArtwork(
    context: Context,
    username: String,
    password: String,
    visible: MutableState<List<SeriesItem>>,
    scrollState: Pair<Boolean, Int>
    ) {
    val (scrolling, index) = scrollState
    if (
        scrolling ||
        visible.value.isEmpty() ||
        isTelevisionDevice(context)
    ) {
        return
    }

    // Being cancelled during this pause, for example when scrolling starts again, ends the call
    // before any fetch.
    delay(500L)

    // For example, index 10 with 14 visible items gives end 14, so items 10 to 13.
    val end = minOf(index + 8, visible.value.size)

    for (i in index until end) {
        currentCoroutineContext().ensureActive()

        try {
            val series = withContext(Dispatchers.IO) {
                visible.value[i]
            }

            val details = getSeriesDetails(username, password, series)

            withContext(Dispatchers.Main) {
                cacheSeriesDetails(series.id, details)
            }

            SatmidPreparedArtwork.warm(context, details.poster, 240, 360)
            SatmidPreparedArtwork.warm(context, details.backdrop, 1280, 720)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Skip items whose details or artwork fail to load.
        }
    }
}
