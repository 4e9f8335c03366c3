package com.example.satmid.IPTV

/**
 * Fetches series for one category, passing only the category's id.
 */
internal suspend fun loadSeriesForCategory(
    username: String,
    password: String,
    cat: Category
): List<SeriesItem> = getSeries(username, password, cat.id)
