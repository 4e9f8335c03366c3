/*
 * Finds a live variant's channel in a channel list by matching ids, running the search on the IO
 * dispatcher.
 */
package com.example.satmid.IPTV

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun findLiveChannelIndex(channels: List<LiveChannel>, item: SatmidLiveVariant): Int =
    withContext(Dispatchers.IO) {
        channels.satmidIndexOfId(item.channel.id) { it.id }
    }
