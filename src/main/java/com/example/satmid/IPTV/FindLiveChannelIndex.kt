package com.example.satmid.IPTV

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun findLiveChannelIndex(ch: List<LiveChannel>, item: SatmidLiveVariant): Int =
    withContext(Dispatchers.IO) {
        // Matches the variant's channel by id, not by object equality.
        ch.satmidIndexOfId(item.channel.id) { it.id }
    }
