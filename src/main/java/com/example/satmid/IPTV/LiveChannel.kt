/*
 * Immutable record of one live channel; archive, EPG id and direct source are optional, defaulting
 * to off, zero or empty.
 */
package com.example.satmid.IPTV

data class LiveChannel(
    val id: Int,
    val name: String,
    val extension: String,
    val icon: String,
    val hasArchive: Boolean = false,
    val archiveDays: Int = 0,
    val epgChannelId: String = "",
    val directSource: String = ""
)
