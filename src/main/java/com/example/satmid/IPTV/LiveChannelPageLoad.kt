/*
 * Fills the shared channel list with one page via loadChannelPage, run on the IO dispatcher; the
 * caller suspends until it finishes.
 */
package com.example.satmid.IPTV

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadLiveChannelPage(
    page: Int,
    visibleChannels: MutableState<List<LiveChannel>>
) {
    withContext(Dispatchers.IO) {
        loadChannelPage(page, visibleChannels)
    }
}
