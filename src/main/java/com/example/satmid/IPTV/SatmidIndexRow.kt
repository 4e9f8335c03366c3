package com.example.satmid.IPTV

/**
 * One catalogue row; [poster] and [epg] are "" when absent.
 */
internal data class SatmidIndexRow(
    val id: Int,
    val name: String,
    val extension: String,
    val poster: String,
    val added: Long,
    val rating: Double,
    val archive: Boolean,
    val days: Int,
    val epg: String
)
