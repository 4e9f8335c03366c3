/*
 * Carries one series' full metadata, mostly as strings, plus its list of seasons.
 */
package com.example.satmid.IPTV

data class SeriesDetails(val id: Int, val name: String, val poster: String, val backdrop: String, val plot: String, val genre: String, val releaseDate: String, val rating: String, val cast: String, val director: String, val trailer: String, val seasons: List<SeasonItem>)
