/*
 * Passes the credentials to getAllSeries and returns its series list unchanged.
 */
package com.example.satmid.IPTV

suspend  fun loadAllSeries(
    username: String,
    password: String,
): List<SeriesItem> {
    return getAllSeries(username, password)

}
