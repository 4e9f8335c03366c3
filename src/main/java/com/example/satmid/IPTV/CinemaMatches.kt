/*
 * Pairs a list of movie items with a list of series items.
 */
package com.example.satmid.IPTV

internal data class CinemaMatches(
    val movies: List<MovieItem>,
    val series: List<SeriesItem>
)
