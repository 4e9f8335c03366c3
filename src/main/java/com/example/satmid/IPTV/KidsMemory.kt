package com.example.satmid.IPTV

/**
 * A process-wide singleton, so these values last only as long as the process and are not saved.
 */
internal object KidsMemory {
    var username: String = ""
    var categories: List<Category> = emptyList()
    var categoryId: String = ""
    var categoryScrollIndex: Int = 0
    var categoryScrollOffset: Int = 0
    var channelScrollIndex: Int = 0
    var channelScrollOffset: Int = 0
    val channelsByCategory = mutableMapOf<String, List<LiveChannel>>()
    var selectedChannelId: Int = -1
}
