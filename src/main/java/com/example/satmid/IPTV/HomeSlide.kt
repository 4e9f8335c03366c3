/*
 * Immutable record of one slide: image URL, title and display time in seconds.
 */
package com.example.satmid.IPTV

data class HomeSlide(
    val imageUrl: String,
    val title: String,
    val durationSeconds: Int
)
