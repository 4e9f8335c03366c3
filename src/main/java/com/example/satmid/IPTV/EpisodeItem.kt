/*
 * Immutable record of one episode, with its season and episode numbers; the last four text fields
 * default to empty.
 */
package com.example.satmid.IPTV

data class EpisodeItem(
    val id: String,
    val title: String,
    val extension: String,
    val season: Int,
    val episodeNumber: Int,
    val poster: String,
    val plot: String = "",
    val duration: String = "",
    val rating: String = "",
    val releaseDate: String = ""
)
