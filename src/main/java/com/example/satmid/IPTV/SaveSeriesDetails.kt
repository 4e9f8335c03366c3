/*
 * Hands the details to cacheSeriesDetails together with the item's id.
 */
package com.example.satmid.IPTV

fun saveSeriesDetails(
    item: SeriesItem,
    details: SeriesDetails,
) {
    cacheSeriesDetails(item.id, details)

}
