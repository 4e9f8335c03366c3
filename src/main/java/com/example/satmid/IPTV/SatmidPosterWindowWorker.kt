/*
 * Fetches this worker's share of posters, one after another, through Coil's singleton image
 * loader.
 */
package com.example.satmid.IPTV

import android.content.Context
import coil.Coil
import java.util.concurrent.CancellationException

internal suspend fun satmidPosterWindowWorker(posters: List<String>, worker: Int, context: Context) {
    // Each of the two workers takes every other poster.
    for (poster in posters.filterIndexed { index, _ -> index % 2 == worker }) {
        // Ordinary exceptions are swallowed so one bad poster does not stop the rest; cancellation
        // and non-Exception throwables are rethrown.
        runCatching {
            Coil.imageLoader(context).execute(satmidImageRequest(context, poster, 240, 360))
        }.onFailure { error ->
            if (error is CancellationException || error !is Exception) throw error
        }
    }
}
