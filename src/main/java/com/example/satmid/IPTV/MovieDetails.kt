package com.example.satmid.IPTV

/**
 * Holds a movie's full metadata; every field except the integer id is kept as a string.
 */
data class MovieDetails(
    val id: Int, val name: String, val extension: String, val poster: String, val backdrop: String, val plot: String, val genre: String, val releaseDate: String, val rating: String, val cast: String, val director: String, val trailer: String, val duration: String
)
