/*
 * Preloads posters with two concurrent workers. coroutineScope returns only after both finish, and
 * a failure in either one cancels the other.
 */
package com.example.satmid.IPTV

import android.content.Context
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

private suspend fun satmidPosterWindowLauncher(posters: List<String>, context: Context) {
    coroutineScope {
        repeat(2) { worker ->
            launch {
                satmidPosterWindowWorker(posters, worker, context)
            }
        }
    }
}
