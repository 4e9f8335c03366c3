package com.example.satmid.IPTV

/**
 * Delegates to getAllSeries with the same credentials; no category is passed.
 */
internal suspend fun loadAllSeries(
    username: String,
    password: String
): List<SeriesItem> = getAllSeries(username, password)
