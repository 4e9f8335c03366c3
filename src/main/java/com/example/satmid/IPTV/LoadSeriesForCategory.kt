/*
 * Fetches one category's series by passing its id to getSeries.
 */
package com.example.satmid.IPTV

suspend  fun loadSeriesForCategory(
    username: String,
    password: String,
    category: Category,
): List<SeriesItem> {
    return getSeries(username, password, category.id)

}
