/*
 * Returns getAllMovies' list for these credentials unchanged, the same call as fetchAllMovies.
 */
package com.example.satmid.IPTV

private suspend fun fetchAllMoviesAll(username: String, password: String): List<MovieItem> {
    return getAllMovies(username, password)
}
