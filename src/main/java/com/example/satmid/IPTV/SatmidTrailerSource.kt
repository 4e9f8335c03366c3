/*
 * Playable trailer address; audioUrl is set when video and audio come separately.
 */
package com.example.satmid.IPTV

data class SatmidTrailerSource(
    val videoUrl: String,
    val audioUrl: String? = null
)
