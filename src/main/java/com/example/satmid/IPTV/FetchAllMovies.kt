/*
 * Fetches every movie for the given credentials by delegating to getAllMovies.
 */
package com.example.satmid.IPTV

private suspend fun fetchAllMovies(username: String, password: String): List<MovieItem> {
    return getAllMovies(username, password)
}
