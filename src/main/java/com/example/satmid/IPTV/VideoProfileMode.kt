package com.example.satmid.IPTV

/**
 * The video quality profile a player is built with; QUALITE_MAX always picks the highest bitrate
 * the device supports.
 */
internal enum class VideoProfileMode {
    QUALITE_MAX
}
