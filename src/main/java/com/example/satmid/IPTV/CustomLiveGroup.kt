/*
 * Names a group by id and keeps its channel ids as a set, so duplicates collapse.
 */
package com.example.satmid.IPTV

data class CustomLiveGroup(
    val id: String,
    val name: String,
    val channelIds: Set<Int>
)
