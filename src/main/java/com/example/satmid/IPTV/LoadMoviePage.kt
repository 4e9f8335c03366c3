/*
 * Runs warmMoviePage for one page and the shared visible-list state on the IO dispatcher.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadMoviePage(page: Int, visible: MutableState<List<MovieItem>>) {
    // The caller stays suspended until warmMoviePage returns.
    withContext(Dispatchers.IO) {
        warmMoviePage(page, visible)
    }
}
