/*
 * Holds one season's number and title, as listed in SeriesDetails.
 */
package com.example.satmid.IPTV

data class SeasonItem(val number: Int, val title: String)
