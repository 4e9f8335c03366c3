/*
 * Summarizes one series; added and rating default to zero when not given.
 */
package com.example.satmid.IPTV

data class SeriesItem(val id: Int, val name: String, val poster: String, val added: Long = 0L, val rating: Double = 0.0)
