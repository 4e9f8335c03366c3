/*
 * Stores the given details for a movie under that movie's id.
 */
package com.example.satmid.IPTV

internal suspend fun cacheDetails(item: MovieItem, details: MovieDetails) {
    cacheMovieDetails(item.id, details)
}
