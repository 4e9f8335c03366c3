/*
 * Process-wide holder of live-browsing state: categories, channels, selected and playing channel,
 * and EPG entries, tagged with the user and filter flags they belong to.
 */
package com.example.satmid.IPTV

private object LiveBrowserMemory {
    var username: String = ""
    var sportsOnly: Boolean = false
    var kidsOnly: Boolean = false
    var categories: List<Category> = emptyList()
    var selectedCategory: Category? = null
    var channels: List<LiveChannel> = emptyList()
    var selectedChannel: LiveChannel? = null
    var playingChannel: LiveChannel? = null
    var epg: List<EpgEntry> = emptyList()

    /**
     * True only when all three keys equal the stored ones, so cached lists fit the request. At
     * start it matches only an empty user with both flags false.
     */
    fun isValid(user: String, sports: Boolean, kids: Boolean): Boolean =
        username == user && sportsOnly == sports && kidsOnly == kids
}
