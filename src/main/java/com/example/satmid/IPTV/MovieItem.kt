package com.example.satmid.IPTV

/**
 * Lightweight movie list entry; added and rating default to zero.
 */
data class MovieItem(val id: Int, val name: String, val extension: String, val poster: String, val added: Long = 0L, val rating: Double = 0.0)
