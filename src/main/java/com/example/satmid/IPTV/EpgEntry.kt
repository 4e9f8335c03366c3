/*
 * Holds one programme entry, with its start and end given both as text and as long timestamps.
 */
package com.example.satmid.IPTV

data class EpgEntry(
    val title: String,
    val description: String,
    val startText: String,
    val endText: String,
    val startTimestamp: Long,
    val stopTimestamp: Long
)
