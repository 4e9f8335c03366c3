/*
 * Prefetches details and artwork for up to eight series, starting at the first visible one. It
 * runs only once scrolling has stopped, and never on television devices.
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

suspend fun warmVisibleSeries(
    context: Context,
    username: String,
    password: String,
    visible: MutableState<List<SeriesItem>>,
    request: Pair<Boolean, Int>
) {
    val (scrolling, firstVisible) = request
    if (scrolling || visible.value.isEmpty() || isTelevisionDevice(context)) return
    // Because delay is cancellable, cancelling the call during these 1.5 seconds stops it before
    // any fetch.
    delay(1500)
    // Caps the range at the list end: for example, firstVisible 5 with 10 items warms indices 5 to
    // 9.
    val end = minOf(firstVisible + 8, visible.value.size)
    for (index in firstVisible until end) {
        // Checks for cancellation before each item, so a cancelled job stops between fetches.
        currentCoroutineContext().ensureActive()
        runCatching {
            val item = withContext(Dispatchers.IO) { seriesItemAt(index, visible) }
            val details = getSeriesDetails(username, password, item)
            withContext(Dispatchers.Main) { saveSeriesDetails(item, details) }
            SatmidPreparedArtwork.warm(context, details.poster, width = 240, height = 360)
            SatmidPreparedArtwork.warm(context, details.backdrop, width = 1280, height = 720)
        }.onFailure { error ->
            // A failing item is skipped; cancellation and non-Exception throwables propagate.
            if (error is CancellationException || error !is Exception) throw error
        }
    }
}
